/*
 * Keeps a copy of the current group's header pinned at the top of an ExpandableListView while it
 * scrolls. addPinnedGroups installs the helper as the list's scroll listener; onScroll rebinds the
 * pinned view through the adapter when the group of the first visible item changes, and slides it
 * up as the next group's header arrives. Clicks on the pinned view expand or collapse the group it
 * last showed.
 */
package com.soldevik.util;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public final class PinnedGroupItemHelper implements View.OnClickListener, AbsListView.OnScrollListener {

    private View groupView = null;
    private ExpandableListView listView;
    private ExpandableListAdapter adapter;
    /**
     * Set only by onScroll; onClick toggles whichever group this holds.
     */
    private int lastGroupPosition = -1;

    private PinnedGroupItemHelper(ExpandableListView listView, ExpandableListAdapter adapter, View groupView) {
        this.listView = listView;
        this.adapter = adapter;

        this.groupView = groupView;
        groupView.setOnClickListener(this);
    }

    public static void addPinnedGroups(ExpandableListView listView, ExpandableListAdapter adapter, View groupView) {
        PinnedGroupItemHelper listener = new PinnedGroupItemHelper(listView, adapter, groupView);
        // Replaces any scroll listener the list already had.
        listView.setOnScrollListener(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Group of the first visible item
        int groupPosition = ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(firstVisibleItem));
        boolean groupExpanded = listView.isGroupExpanded(groupPosition);

        if (lastGroupPosition != groupPosition) {
            // Rebinds only on a group change, passing the current view back to the adapter so it
            // can be reused.
            groupView = adapter.getGroupView(groupPosition, groupExpanded, groupView, listView);
            lastGroupPosition = groupPosition;
        }
        groupView.setActivated(groupExpanded);

        // Push the pinned header up when the next group header reaches it
        int nextGroupItem = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition + 1));
        // Example: next header at flat item 7, first visible item 5, visible count 4, so it is
        // on-screen child 2; with its top at y 30 and height 48, the pinned view moves to y -18
        // and is pushed up by the incoming header.
        if (nextGroupItem - firstVisibleItem < visibleItemCount) {
            View nextGroupView = listView.getChildAt(nextGroupItem - firstVisibleItem);
            if (nextGroupView.getY() < nextGroupView.getHeight()) {
                groupView.setY((int) (nextGroupView.getY() - nextGroupView.getHeight()));
            } else {
                groupView.setY(0f);
            }
        } else {
            groupView.setY(0f);
        }
    }

    @Override
    public void onClick(View v) {
        if (listView.isGroupExpanded(lastGroupPosition)) {
            listView.collapseGroup(lastGroupPosition);
            groupView.setActivated(false);
        }
        else {
            listView.expandGroup(lastGroupPosition, false);
            groupView.setActivated(true);
        }
    }
}
