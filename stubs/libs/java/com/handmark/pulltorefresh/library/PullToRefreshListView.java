// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh): a pullable ListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * The list gets one header row (list position 0) in which the refresh runs once the pull is
 * released, so it scrolls with the items.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    private LoadingLayout headerRow;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshListView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        // No attributes are read, so ptrListViewExtrasEnabled is ignored and the header row is
        // always added, as in the library's default.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[0]);
        headerRow = createLoadingLayout(context, Mode.PULL_FROM_START, a);
        a.recycle();
        headerRow.setVisibility(GONE);
        FrameLayout row = new FrameLayout(context);
        row.addView(headerRow, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listView.addHeaderView(row, null, false);
        return listView;
    }

    @Override
    protected void onRefreshing() {
        super.onReset();
        headerRow.setVisibility(VISIBLE);
        headerRow.refreshing();
        getRefreshableView().setSelection(0);
    }

    @Override
    protected void onReset() {
        super.onReset();
        headerRow.setVisibility(GONE);
        headerRow.reset();
    }
}
