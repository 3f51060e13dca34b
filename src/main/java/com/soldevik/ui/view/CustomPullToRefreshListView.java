/*
 * Pull-to-refresh list whose loading layouts are BullLoadingLayout instances. Its constructors
 * only forward their arguments to the library base class.
 */
package com.soldevik.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class CustomPullToRefreshListView extends PullToRefreshListView {
	
	public CustomPullToRefreshListView(Context context) {
		super(context);
	}
	
	public CustomPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomPullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}
	
	public CustomPullToRefreshListView(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	@Override
	protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
		// The layout takes the list's scroll direction and is returned invisible.
		LoadingLayout layout = new BullLoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
		layout.setVisibility(View.INVISIBLE);
		return layout;
	}
}
