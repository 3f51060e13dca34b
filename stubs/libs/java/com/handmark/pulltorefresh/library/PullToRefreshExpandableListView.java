// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh): a pullable ExpandableListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshExpandableListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshExpandableListView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        // A plain ExpandableListView in this stub, unlike the library, which builds its own
        // subclass that handles overscroll.
        ExpandableListView listView = new ExpandableListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }
}
