/*
 * Shows the pull-to-refresh header as a BullView frame animation instead of the library's default
 * indicator. The pull scale picks a frame, refreshing loops the animation, and reset clears the
 * image. Each callback uses bullView without a null check, so onCreateView must run first.
 */
package com.soldevik.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.soldevik.R;

@SuppressLint("ViewConstructor")
public class BullLoadingLayout extends LoadingLayout {
	
	@SuppressWarnings("unused")
	static final String TAG = "BullLoadingLayout";
	
    private BullView bullView;

	public BullLoadingLayout(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);
	}

	@Override
	protected int getDefaultDrawableResId() {
		return R.drawable.ic_loading_1;
	}

	@Override
	protected View onCreateView(LoadingLayout parent) {
		bullView = (BullView) LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, parent)
				.findViewById(R.id.bullView);
		return bullView;
	}

	@Override
	protected void onLoadingDrawableSet(Drawable imageDrawable) {}

	@Override
	protected void onPullImpl(float scaleOfLayout) {
		// The scale becomes a frame index, value * 36, so 0.5 shows frames 0 to 18.
		bullView.setProgress(scaleOfLayout);
	}

	@Override
	protected void pullToRefreshImpl() {}

	@Override
	protected void refreshingImpl() {
		// startIndeterminateAnimation acts only in STATIC mode, so the mode is reset first; frame
		// 35 is the last appearance frame, so looping starts by fading the full bull.
		bullView.stopAnimation();
		bullView.startIndeterminateAnimation(35);
	}

	@Override
	protected void releaseToRefreshImpl() {}

	@Override
	protected void resetImpl() {
		bullView.stopAnimation();
	}

}
