/*
 * Binds notifications to swipeable rows with an icon, HTML text and a dismiss button, and reports
 * row taps and dismiss clicks to an OnNotificationListener. The notification tag drives row state.
 * A tag of 0 is an idle row that can be swiped and tapped. A tag of 1000 or more marks a request
 * that ServiceHelper should still report as pending, and a pending row is shown open with its
 * controls disabled. The codes of rows swiped open are kept in a set fed by the swipe callbacks.
 * That set is reapplied on bind and carried across recreation through saveState and restoreState.
 */
package com.soldevik.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Notification;
import com.soldevik.service.ServiceHelper;
import com.soldevik.ui.view.SwipeLayout;
import com.soldevik.ui.view.SwipeTapInterceptor;
import com.soldevik.util.FontHelper;

import java.util.HashSet;
import java.util.List;

public class NotificationListAdapter extends BaseAdapter implements View.OnClickListener, SwipeLayout.OnSwipeLayoutListener {
    private static final String OPENED_ITEMS = "openedItems";

    private List<Notification> list;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Resolved once from resources and used as the background of fresh notifications; other rows
     * get black.
     */
    private int blueColor;
    private ServiceHelper serviceHelper;
    private DataManager manager;

    private OnNotificationListener listener;

    /**
     * Codes of notifications whose rows are swiped open. getView reapplies them to recycled rows,
     * so the open state follows the notification rather than the row view.
     */
    private HashSet<String> openedItems = new HashSet<>();

    public interface OnNotificationListener {
        void onNotificationClick(View view, int position, long id);

        void onDismissClick(String notificationCode);
    }

    public NotificationListAdapter(Context context, List<Notification> list, ServiceHelper serviceHelper) {
        this.context = context;
        this.list = list;
        this.serviceHelper = serviceHelper;

        inflater = LayoutInflater.from(context);
        blueColor = context.getResources().getColor(R.color.background_fresh_notification);
        manager = SoldevikApplication.getInstance().getDataManager();
    }

    /**
     * Replaces the list reference without notifying observers; notifyDataSetChanged has to follow
     * for the list to redraw.
     */
    public void setList(List<Notification> list) {
        this.list = list;
    }

    public void setOnNotificationListener(OnNotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks getItem or isEnabled for a position.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is reordered or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (convertView == null) {
            row = inflater.inflate(R.layout.notification_item, parent, false);

            // Listeners are attached once per inflated row. The dismiss button and swipe layout
            // report to this adapter, and each row gets its own SwipeTapListener, whose position
            // is rebound on every bind.
            ViewHolder h = new ViewHolder();
            h.swipeLayout = (SwipeLayout) row.findViewById(R.id.swipeLayout);
            h.swipeLayout.setOnSwipeLayoutListener(this);
            h.iconImageView = (ImageView) row.findViewById(R.id.imageViewIcon);
            h.textTextView = (TextView) row.findViewById(R.id.textViewText);
            FontHelper.setTypeface(context, h.textTextView, Typeface.NORMAL);
            h.swipeTapInterceptor = (SwipeTapInterceptor) row.findViewById(R.id.tapIntercepter);
            h.swipeTapInterceptor.setOnTapListener(new SwipeTapListener());
            h.dismissButton = (Button) row.findViewById(R.id.buttonDismiss);
            h.dismissButton.setOnClickListener(this);

            row.setTag(h);
        }

        Notification notif = (Notification) getItem(position);
        ViewHolder h = (ViewHolder) row.getTag();

        // With no image URL, any pending Picasso load into this recycled view is cancelled so it
        // cannot later overwrite the error placeholder.
        if (TextUtils.isEmpty(notif.getImage())) {
            Picasso.with(context).cancelRequest(h.iconImageView);
            h.iconImageView.setImageResource(R.drawable.placeholder_error);
        } else {
            Picasso.with(context).load(notif.getImage()).placeholder(R.drawable.placeholder_loading).error(R.drawable.placeholder_error).into(h.iconImageView);
        }

        ((SwipeTapListener) h.swipeTapInterceptor.getOnTapListener()).set(position, getItemId(position));

        h.textTextView.setText(Html.fromHtml(notif.getText()));

        // Unread notifications are bold. The typeface is reset on every bind because the row may
        // be recycled from a notification of the other kind.
        if (notif.getRead()) {
            FontHelper.setTypeface(context, h.textTextView, Typeface.NORMAL);
        } else {
            FontHelper.setTypeface(context, h.textTextView, Typeface.BOLD);
        }

        h.textTextView.setBackgroundColor(notif.getFresh() ? blueColor : Color.BLACK);

        // Example: a tag of 1005 that ServiceHelper no longer reports as pending is stored back as
        // 0 through DataManager, and the row is drawn as not pending.
        boolean pending = notif.getTag() >= 1000;
        if (pending && !serviceHelper.isPending(notif.getTag())) {
            // we tried to execute request but it was failed
            manager.setNotificationTag(notif.getCode(), 0);
            pending = false;
        }

        // Only rows with tag 0 take their open or closed state from openedItems and have their
        // controls enabled. A non-zero tag that is not pending leaves the swipe and enabled state
        // as they were.
        if (notif.getTag() == 0) {
            if (openedItems.contains(notif.getCode())) {
                h.swipeLayout.open(false, false);
            } else {
                h.swipeLayout.close(false);
            }

            h.swipeTapInterceptor.setEnabled(true);
            h.dismissButton.setEnabled(true);
        } else {
            if (pending) {
                h.swipeLayout.open(false, false);
                h.swipeTapInterceptor.setEnabled(false);
                h.dismissButton.setEnabled(false);
            }
        }

        // Both views carry the notification code. onClick reads it from the button, and onOpened
        // and onClosed read it from the panel view passed to them.
        h.dismissButton.setTag(notif.getCode());
        h.textTextView.setTag(notif.getCode());

        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // Matches the tag 0 branch in getView: rows with a pending or other non-zero tag cannot be
        // selected.
        return list.get(position).getTag() == 0;
    }

    @Override
    public void onClick(View v) {
        // Only the dismiss button is handled, and without a listener the click is dropped.
        switch (v.getId()) {
            case R.id.buttonDismiss:
                if (listener != null) {
                    String code = (String) v.getTag();
                    listener.onDismissClick(code);
                }
                break;
        }
    }

    @Override
    public void onOpened(View panelView, boolean left, boolean swipedToLeft) {
        // The panel view's tag is expected to be the notification code string set in getView.
        String code = (String) panelView.getTag();
        openedItems.add(code);
    }

    @Override
    public void onClosed(View panelView, boolean swipedToLeft) {
        String code = (String) panelView.getTag();
        openedItems.remove(code);
    }

    /**
     * Requires a non-null bundle. The stored set replaces the current one only when the key is
     * present, and rows pick it up on their next bind.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(OPENED_ITEMS)) {
            openedItems = (HashSet<String>) savedInstanceState.getSerializable(OPENED_ITEMS);
        }
    }

    public void saveState(Bundle outState) {
        // HashSet is Serializable, so the set is stored as it is under OPENED_ITEMS.
        outState.putSerializable(OPENED_ITEMS, openedItems);
    }

    private static final class ViewHolder {
        public SwipeLayout swipeLayout;
        public ImageView iconImageView;
        public TextView textTextView;
        public Button dismissButton;
        public SwipeTapInterceptor swipeTapInterceptor;
    }

    /**
     * One instance lives per row view. Because rows are recycled, getView overwrites its position
     * and id on every bind, so a tap reports the item currently shown.
     */
    private class SwipeTapListener implements SwipeTapInterceptor.OnTapListener {
        private int position;
        private long id;

        @Override
        public void onTap(SwipeTapInterceptor swipeTapInterceptor) {
            if (listener != null) {
                listener.onNotificationClick(swipeTapInterceptor, position, id);
            }
        }

        private void set(int position, long id) {
            this.position = position;
            this.id = id;
        }
    }
}
