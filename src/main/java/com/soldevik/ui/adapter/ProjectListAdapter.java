/*
 * Binds project rows for an expandable list in which each group is a ProjectGroup and its children
 * come from a greenDAO LazyList stored under the group position. Instant groups use a simpler card
 * layout. Other groups use a swipeable classic layout with subscribe, submit and share buttons.
 * The last row of every group also carries a load-more bar whose state comes from the
 * DataManager's ProjectSection. Clicks, taps and load-more requests go out to an
 * OnProjectAdapterListener, and swipe events come back through the SwipeLayout listener and
 * trigger a rebind so that only one classic row stays open; login state, revision and birthday
 * round-trip through a Bundle.
 */
package com.soldevik.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.Project;
import com.soldevik.dao.ProjectSection;
import com.soldevik.service.GifLoaderTask;
import com.soldevik.service.ServiceHelper;
import com.soldevik.type.ProjectGroup;
import com.soldevik.ui.view.BullView;
import com.soldevik.ui.view.SwipeLayout;
import com.soldevik.ui.view.SwipeTapInterceptor;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.SoldevikHelper;

import de.greenrobot.dao.query.LazyList;

import java.util.Date;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

public class ProjectListAdapter extends BaseExpandableListAdapter implements SwipeLayout.OnSwipeLayoutListener {

    //
    // Constants
    //

    static final String TAG = "ProjectListAdapter";

    //
    // Bundle Keys
    //

    private static final String LOGGED_IN = "loggedIn";
    /**
     * Bundle keys shared by saveState and restoreState; BIRTHDAY is written only when a birthday
     * is set, so restoreState checks for it before reading.
     */
    private static final String REVISION = "revision";
    private static final String BIRTHDAY = "birthday";

    //
    // Members
    //
    private Context context;
    private LayoutInflater inflater;
    /**
     * Indexed by group position; getGroupCount may report one group fewer than this array holds
     * when the instant group has nothing to show.
     */
    private ProjectGroup[] groups;
    /**
     * Both ids are Project ids read back from the SwipeLayout tag, and -1 means no row; keeping
     * the previous id lets the next rebind close the row that was open before.
     */
    private long prevOpenedItemId = -1L;
    private long openedItemId = -1L;
    /**
     * Side reported by the last onOpened call, passed back to SwipeLayout.open whenever the open
     * row is rebound after recycling.
     */
    private boolean leftItemOpened;
    private OnProjectAdapterListener listener;
    /**
     * Keyed by group position; the adapter closes a list when setChildren replaces it, so callers
     * hand over ownership of each list they pass in.
     */
    private SparseArray<LazyList<Project>> children = new SparseArray<>();
    private boolean loggedIn = false;
    /**
     * Starts at -1 so that the first setLoggedIn call with any other revision counts as a change
     * and refreshes the list.
     */
    private int revision = -1;
    private DataManager manager;
    private ServiceHelper serviceHelper;
    private Date birthday;
    /**
     * Does nothing, but attaching it makes the view clickable, so taps on the load-more progress
     * area are consumed there instead of reaching the row.
     */
    private View.OnClickListener nullClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    //
    // Inner Classes
    //

    private class CommonListener implements View.OnClickListener, SwipeTapInterceptor.OnTapListener {

        /**
         * One instance serves the three buttons and the tap interceptor of an inflated classic
         * row; getClassicChildView rebinds these fields through set() on every bind, so a recycled
         * row reports its current position and id.
         */
        private int groupPosition;
        private int childPosition;
        private long id;
        private boolean supportedByMobileApp;

        private void set(int groupPosition, int childPosition, long id, boolean supportedByMobileApp) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            this.id = id;
            this.supportedByMobileApp = supportedByMobileApp;
        }

        @Override
        public void onTap(SwipeTapInterceptor sti) {
            tap(sti, groupPosition, childPosition, id);
        }

        @Override
        public void onClick(View v) {
            // Buttons are matched by view id, and each button's tag holds the project alias set
            // during binding.
            switch (v.getId()) {
                case R.id.buttonSubscribe:
                    subscribe((String) v.getTag(), v);
                    break;
                case R.id.buttonSubmit:
                    submit((String) v.getTag(), groupPosition, childPosition, id, supportedByMobileApp);
                    break;
                case R.id.buttonShare:
                    share((String) v.getTag(), groupPosition, childPosition, id);
                    break;
            }
        }

    }

    /**
     * Views looked up once per inflated row. Fields behind a null check in
     * createViewWithCommonHolderIfNeeded stay null when the layout lacks those ids, and the
     * load-more fields are filled only for last-child layouts.
     */
    private static class ViewHolder {

        public ImageView slideImageView;
        public GifImageView gifImageView;
        public View dimView;
        public Button loadMoreButton;
        public BullView bullView;
        public ImageView noDataImageView;
        public TextView leftTextView;
        public TextView phaseTextView;
        public TextView prizeTextView;
        public TextView dateTextView;
        public SwipeLayout swipeLayout;
        public TextView synopsisTextView;
        public ViewGroup subscribeButton;
        public ViewGroup submitButton;
        public ViewGroup shareButton;
        public SwipeTapInterceptor swipeTapInterceptor;
        public View container;

    }

    //
    // Interfaces
    //

    public interface OnProjectAdapterListener {

        public void onItemClick(View v, int groupPosition, int childPosition, long id);

        public void onSubscribe(View v, String alias);

        /**
         * The last argument receives the value returned by SoldevikHelper.updateSubmitButton for
         * the row.
         */
        public void onOpenSubmit(String alias, int groupPosition, int childPosition, long id, boolean ideationProject);

        public void onShare(String alias, int groupPosition, int childPosition, long id);

        /**
         * The first argument is the alias of the last loaded project, or null when the group shows
         * only its placeholder row.
         */
        void onRequestMoreItems(String album, int groupPosition, int childPosition);
    }

    //
    // Public
    //

    public ProjectListAdapter(Context context, ServiceHelper serviceHelper, ProjectGroup[] groups) {
        super();

        this.context = context;
        this.serviceHelper = serviceHelper;
        this.groups = groups;
        inflater = LayoutInflater.from(context);

        // Used for ProjectSection lookups by group name and for clearing pending subscription
        // marks during binding.
        manager = SoldevikApplication.getInstance().getDataManager();
    }

    public void setOnProjectAdapterListener(OnProjectAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Putting the same list again is a no-op. A different list closes the previous one first,
     * which releases its underlying cursor, so a list must not be read after it has been replaced.
     * No refresh is triggered here; the caller must notify.
     */
    public void setChildren(int groupPosition, LazyList<Project> children) {
        LazyList<Project> prevList = this.children.get(groupPosition);
        if (prevList != children) {
            if (prevList != null) {
                prevList.close();
            }
            this.children.put(groupPosition, children);
        }
    }

    /**
     * Returns true and redraws only when the login flag or the revision differs from the stored
     * one. For example, calling (true, 3) twice refreshes once. Birthday is read from the current
     * user data on login and cleared on logout.
     */
    public boolean setLoggedIn(boolean loggedIn, int revision) {
        if (this.loggedIn != loggedIn || this.revision != revision) {
            this.loggedIn = loggedIn;
            this.revision = revision;
            if (loggedIn) {
                birthday = AuthManager.getInstance().getUserData().birthday;
            }
            else {
                birthday = null;
            }

            notifyDataSetChanged();

            return true;
        }

        return false;
    }

    //
    // SwipeLayout.OnSwipeLayoutListener
    //

    @Override
    public void onOpened(View view, boolean leftViewOpened, boolean swipedToLeft) {
        // The previously open id is kept so that the following rebind closes that row while the
        // new one is restored open.
        prevOpenedItemId = openedItemId;

        SwipeLayout swipeLayout = (SwipeLayout) view.getParent();
        // The swiped child's parent is the SwipeLayout whose plain tag getClassicChildView set to
        // the boxed project id.
        openedItemId = (Long) swipeLayout.getTag();
        this.leftItemOpened = leftViewOpened;

        // Rebinding all rows applies the new open state, so at most one classic row stays open.
        notifyDataSetChanged();

        String alias = (String) swipeLayout.getTag(R.id.key_alias);
        LogEventHelper.logProjectListSwipe(swipedToLeft, alias);
    }

    @Override
    public void onClosed(View view, boolean swipedToLeft) {
        // get project id.
        SwipeLayout swipeLayout = (SwipeLayout) view.getParent();
        // Only the currently open id is reset; closing a row that was not the recorded one leaves
        // the state alone.
        long id = (Long) swipeLayout.getTag();
        if (openedItemId == id) {
            openedItemId = -1L;
        }

        String alias = (String) swipeLayout.getTag(R.id.key_alias);
        LogEventHelper.logProjectListSwipe(swipedToLeft, alias);
    }

    //
    // BaseExpandableListAdapter
    //

    @Override
    public int getChildTypeCount() {
        // Two layouts per group kind, regular and last child, matching the values from
        // getChildType, so a recycled view always comes from the same layout.
        return 4;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Classic rows are 0 and instant rows are 2, plus one for the last child; an instant group
        // with three children gives type 3 at child position 2.
        int type = groups[groupPosition] == ProjectGroup.INSTANT ? 2 : 0;
        return getChildrenCount(groupPosition) - 1 == childPosition ? type + 1 : type;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Instant groups get the card layout, and every other group gets the swipeable classic
        // layout.
        if (groups[groupPosition] == ProjectGroup.INSTANT) {
            return getInstantChildView(groupPosition, childPosition, isLastChild,
                    convertView, parent);
        }
        else {
            return getClassicChildView(groupPosition, childPosition, isLastChild,
                    convertView, parent);
        }
    }

    private View createViewWithCommonHolderIfNeeded(View convertView, ViewGroup parent,
                                                    int resId, boolean isLastChild) {
        // A recycled convertView already holds a ViewHolder for the same layout, because
        // getChildType separates all four layouts, so lookups run only on fresh inflation.
        if (convertView == null) {
            // inflate resource
            convertView = inflater.inflate(resId, parent, false);

            // use view holder to speed up
            ViewHolder holder = new ViewHolder();
            convertView.setTag(holder);

            // image and dim view
            holder.slideImageView = (ImageView) convertView.findViewById(R.id.imageViewSlide);
            holder.gifImageView = (GifImageView) convertView.findViewById(R.id.gifImageView);
            holder.dimView = convertView.findViewById(R.id.viewDim);

            // top info
            holder.leftTextView = (TextView) convertView.findViewById(R.id.textViewLeft);
            FontHelper.setTypeface(this.context, holder.leftTextView, Typeface.NORMAL);
            holder.phaseTextView = (TextView) convertView.findViewById(R.id.textViewPhase);
            FontHelper.setTypeface(this.context, holder.phaseTextView, Typeface.NORMAL);

            // Only the last-child layouts contain the load-more button, progress bar and no-data
            // banner.
            if (isLastChild) {
                holder.loadMoreButton = (Button) convertView.findViewById(R.id.buttonLoadMore);
                FontHelper.setTypeface(this.context, holder.loadMoreButton, FontHelper.LIGHT);

                // The click listener attached to the bar's parent makes that area swallow taps.
                holder.bullView = (BullView) convertView.findViewById(R.id.bullView);

                ((View)holder.bullView.getParent()).setOnClickListener(nullClickListener);

                holder.noDataImageView = (ImageView) convertView.findViewById(R.id.imageViewNoData);
            }

            // swipe button
            holder.swipeTapInterceptor = (SwipeTapInterceptor) convertView.findViewById(R.id.tapIntercepter);
            // Only classic layouts are expected to contain the tap interceptor, so its presence
            // decides whether the swipe views and buttons are wired.
            if (holder.swipeTapInterceptor != null) {
                holder.dateTextView = (TextView) convertView.findViewById(R.id.textViewDate);
                FontHelper.setTypeface(this.context, holder.dateTextView, Typeface.NORMAL);
                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipeLayout);
                holder.swipeLayout.setOnSwipeLayoutListener(this);
                holder.synopsisTextView = (TextView) convertView.findViewById(R.id.textViewSynopsis);
                FontHelper.setTypeface(this.context, holder.synopsisTextView, Typeface.NORMAL);
                holder.synopsisTextView.setMovementMethod(LinkMovementMethod.getInstance());

                // One shared listener per row; the instance is later recovered from the
                // interceptor's tap listener to rebind positions.
                CommonListener cl = new CommonListener();
                holder.subscribeButton = (ViewGroup) convertView.findViewById(R.id.buttonSubscribe);
                holder.subscribeButton.setOnClickListener(cl);
                FontHelper.setTypeface(this.context, (TextView) holder.subscribeButton.findViewById(R.id.textViewFavorite), Typeface.NORMAL);
                holder.submitButton = (ViewGroup) convertView.findViewById(R.id.buttonSubmit);
                holder.submitButton.setOnClickListener(cl);
                FontHelper.setTypeface(this.context, (TextView) holder.submitButton.findViewById(R.id.textViewSubmit), Typeface.NORMAL);
                holder.shareButton = (ViewGroup) convertView.findViewById(R.id.buttonShare);
                holder.shareButton.setOnClickListener(cl);
                FontHelper.setTypeface(this.context, (TextView) holder.shareButton.findViewById(R.id.textViewShare), Typeface.NORMAL);

                holder.swipeTapInterceptor.setOnTapListener(cl);
            }

            // main content
            holder.prizeTextView = (TextView) convertView.findViewById(R.id.textViewPrize);
            // Container is looked up only when the prize view exists, and getInstantChildView
            // relies on both.
            if (holder.prizeTextView != null) {
                FontHelper.setTypeface(this.context, holder.prizeTextView, Typeface.NORMAL);
                holder.container = convertView.findViewById(R.id.container);
            }
        }

        return convertView;
    }

    private void handleLastItem(final Project project, final ViewHolder holder, final int groupPosition, final int childPosition) {
        final Button button = holder.loadMoreButton;
        final BullView bar = holder.bullView;
        // Reset first because recycled rows may still show the banner from an earlier bind.
        holder.noDataImageView.setVisibility(View.GONE);

        // if it has last item, the last item exists in any case.
        ProjectSection section = manager.findProjectSection(getGroup(groupPosition).name());
        // A section is assumed to exist for every shown group name, since its count and tag are
        // read without a null check. A null count means the total is not yet known.
        Long projectCount = section.getProjectCount();
        int tag = section.getTag();
        // The row's own project tag takes priority. Without a project but with a known count the
        // tag is forced to 0, and with neither the section's tag is kept.
        if (project != null) {
            tag = project.getTag();
        } else if (projectCount != null) {
            // there is no last item, use the default state.
            // if projectCount is null, the load more button is shown.
            tag = 0;
        }
        // Tags of 1000 or more mean a load is in progress. Otherwise, with a count of 10, child 4
        // shows the load-more button, child 9 hides both controls, and a count of 0 with the
        // placeholder at child 0 shows the group's no-data banner because 0 is not 0 - 1.
        if (tag >= 1000) {
            // it is pending in loading more
            button.setVisibility(View.INVISIBLE);
            bar.setVisibility(View.VISIBLE);
        } else {
            // there is a summary info
            if (projectCount == null || childPosition < projectCount - 1) {
                // don't have all items, show load more button
                button.setVisibility(View.VISIBLE);
                bar.setVisibility(View.INVISIBLE);
            } else {
                // have all items
                if (childPosition == projectCount - 1) {
                    // all data exists but it is not empty, so just reset extra items
                    button.setVisibility(View.GONE);
                    bar.setVisibility(View.GONE);
                } else if (projectCount == 0) {
                    // we don't have any data
                    button.setVisibility(View.GONE);
                    bar.setVisibility(View.GONE);
                    holder.noDataImageView.setVisibility(View.VISIBLE);
                    // The banner image comes from the group's own no-data resource.
                    int res = groups[groupPosition].getNoDataBannerResId();
                    holder.noDataImageView.setImageResource(res);
                }
            }
        }

        // A new listener is attached on every bind so that the captured project and positions
        // match the current row.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show bar first, then hide the button
                bar.setVisibility(View.VISIBLE);
                button.setVisibility(View.INVISIBLE);

                // The placeholder row has no project, so a click there requests the section with
                // no alias.
                if (listener != null) {
                    // The bar stays visible until a later rebind recomputes the state from the
                    // section or project tag.
                    listener.onRequestMoreItems(project != null ? project.getAlias() : null, groupPosition, childPosition);
                }
            }
        });
    }

    private void handleSlideImage(String slideUrl, ViewHolder holder) {
        boolean isGif = false;
        // The check is a case-insensitive suffix match using Locale.US, so a URL ending in ".GIF"
        // also takes the gif path.
        if (slideUrl.toLowerCase(Locale.US).endsWith("gif")) {
            isGif = true;
        }

        // Static images clear the gif view and its URL tag, so the gif path reloads if this row is
        // later bound to a gif again.
        if (!isGif) {
            // use picasso for static image
            holder.gifImageView.setVisibility(View.INVISIBLE);
            holder.gifImageView.setImageDrawable(null);
            holder.gifImageView.setTag(null);
            Picasso
                    .with(context)
                    .load(slideUrl)
                    .placeholder(R.drawable.placeholder_loading)
                    .error(R.drawable.placeholder_error)
                    .into(holder.slideImageView);
        } else if (!slideUrl.equals(holder.gifImageView.getTag())) {
            // load gif by our gif loader
            holder.gifImageView.setVisibility(View.INVISIBLE);
            holder.gifImageView.setImageDrawable(null);
            holder.slideImageView.setImageResource(R.drawable.placeholder_loading);
            // The tag records which URL the gif view is loading; rebinding the same gif URL skips
            // the reload because of the equals check above.
            holder.gifImageView.setTag(slideUrl);
            // The serial executor runs gif loads one after another in submission order.
            new GifLoaderTask(context, holder.gifImageView, slideUrl).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, slideUrl);
        }
    }

    private View getInstantChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
        // inflate resource
        int resId = isLastChild ? R.layout.project_list_pending_instant_item :
                R.layout.project_list_instant_item;
        // The pending layout is used for the last child so that the load-more controls exist in
        // the holder.
        convertView = createViewWithCommonHolderIfNeeded(convertView, parent, resId, isLastChild);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Project data = getChild(groupPosition, childPosition);
        if (data != null) {
            // Visibility is reset on every bind because the placeholder case below hides the
            // container on recycled views.
            holder.container.setVisibility(View.VISIBLE);
            // set top info
            holder.phaseTextView.setText(Html.fromHtml(data.getName()));

            // prize
            String prize = SoldevikHelper.concatCashAndSoftPrizes(
                    data.getPrizePurse(),
                    data.getCustomPrize());
            holder.prizeTextView.setText(prize);

            // left and dim bg.
            SoldevikHelper.updateLeftDaysField(context, loggedIn, holder.leftTextView, data, false);
            boolean announcingSoon = SoldevikHelper.isAnnouncingSoon(context, loggedIn, data);
            String slideUrl = data.getSlideUrl();
            // The slide URL must be non-null, since handleSlideImage lowercases it without a
            // check.
            handleSlideImage(slideUrl, holder);
            holder.dimView.setVisibility(announcingSoon ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            // The placeholder row has no project, so only the load-more part of the last-child
            // layout stays visible.
            holder.container.setVisibility(View.GONE);
        }
        // Runs after the content so the load-more state is set for both real and placeholder rows.
        if (isLastChild) {
            handleLastItem(data, holder, groupPosition, childPosition);
        }

        return convertView;
    }

    private View getClassicChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
        // inflate resource
        int resId = isLastChild ? R.layout.project_list_pending_classic_item :
                R.layout.project_list_classic_item;
        convertView = createViewWithCommonHolderIfNeeded(convertView, parent, resId, isLastChild);

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        Project data = getChild(groupPosition, childPosition);
        if (data != null) {
            long id = data.getId();
            // Boxed as a Long, which onOpened and onClosed cast back when a swipe ends.
            holder.swipeLayout.setTag(id);

            // restore open/close state for marker
            if (openedItemId == id) {
                // The recorded open row is reopened on its saved side, the row open before it gets
                // close(true), and every other recycled row gets close(false).
                holder.swipeLayout.open(this.leftItemOpened, false);
            }
            else if (prevOpenedItemId == id) {
                holder.swipeLayout.close(true);
            }
            else {
                holder.swipeLayout.close(false);
            }

            // Restored here because placeholder binds hide the interceptor on recycled views.
            holder.swipeTapInterceptor.setVisibility(View.VISIBLE);

            // set top info
            CurrentPhase phase = data.getCurrentPhase();
            if (phase == null) {
                holder.phaseTextView.setText(context.getString(R.string.ended_phase_name));
            } else {
                holder.phaseTextView.setText(
                        context.getString(R.string.phase_name, phase.getName()));
            }
            // An empty date string is shown when the helper returns null.
            Date d = SoldevikHelper.phaseEndDateWithLoggedIn(data, loggedIn);
            holder.dateTextView.setText(d == null ? "" : SoldevikHelper.formatDateForList(d));

            // left and dim bg.
            SoldevikHelper.updateLeftDaysField(context, loggedIn, holder.leftTextView, data, false);
            boolean announcingSoon = SoldevikHelper.isAnnouncingSoon(context, loggedIn, data);
            Resources res = context.getResources();
            // Rows that are announcing soon use the smaller info-bar text size; the size is in
            // pixels from the dimension resource.
            float textSize = res.getDimension(
                    announcingSoon ? R.dimen.project_info_bar_text_size_small :
                            R.dimen.project_info_bar_text_size);
            holder.leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            String slideUrl = data.getSlideUrl();
            handleSlideImage(slideUrl, holder);
            holder.dimView.setVisibility(announcingSoon ? View.VISIBLE : View.INVISIBLE);

            // swipe button
            CharSequence synopsis = SoldevikHelper.getSynopsis(data);
            holder.synopsisTextView.setText(synopsis);
            holder.subscribeButton.setTag(data.getAlias());
            holder.submitButton.setTag(data.getAlias());
            holder.shareButton.setTag(data.getAlias());
            // The alias under key_alias is what the swipe callbacks pass to the event log.
            holder.swipeLayout.setTag(R.id.key_alias, data.getAlias());
            boolean mobile = SoldevikHelper.updateSubmitButton(holder.submitButton, announcingSoon, data);
            // The tap listener set at inflation is the row's CommonListener, so this cast holds
            // for every classic row.
            CommonListener listener = ((CommonListener)holder.swipeTapInterceptor.getOnTapListener());
            listener.set(groupPosition, childPosition, id, mobile);
            holder.subscribeButton.setEnabled(true);
            // Enabled is reset on every bind, and the pending check below may disable it again.
            // Subscriptions show as active only while logged in.
            holder.subscribeButton.setActivated(data.getSubscribed() && loggedIn);

            // handle loading state
            boolean isPending = data.getTag2() >= 1000;
            // A tag2 of 1000 or more marks a subscription request. The button stays disabled while
            // the service helper still reports that request pending.
            if (isPending) {
                if (serviceHelper.isPending(data.getTag2())) {
                    holder.subscribeButton.setEnabled(false);
                }
                else {
                    holder.subscribeButton.setEnabled(true);
                    // When the service no longer knows the request, the button is re-enabled and
                    // the mark is reset through markSubscribingProject with 0.
                    manager.markSubscribingProject(data, 0);
                }
            }
        }
        else {
            // Placeholder rows hide the swipe area entirely.
            holder.swipeTapInterceptor.setVisibility(View.GONE);
        }
        if (isLastChild) {
            handleLastItem(data, holder, groupPosition, childPosition);
        }

        return convertView;
    }

    @Override
    public int getGroupCount() {
        // Show the instant group only if it has items.
        if (groups.length == 4) {
            // The instant group's list is looked up by the enum ordinal, so it must be stored at
            // that position. The group counts only when the list has a first project with a
            // non-empty name; otherwise the last entry of groups is dropped.
            LazyList<Project> projectList = children.get(ProjectGroup.INSTANT.ordinal());
            if (projectList != null && projectList.size() > 0 && !projectList.get(0).getName().equals("")) {
                // there is at least one actual instant project -> show it
                return 4;
            }
            else {
                return 3;
            }
        }
        else {
            return groups.length;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups whose children were never set report no rows, which also keeps getChild from
        // being called for them.
        LazyList<Project> projectList = this.children.get(groupPosition);
        if (projectList == null) {
            return 0;
        }
        // An empty list becomes a single placeholder row carrying the load-more bar, unless the
        // section has neither a tag nor a known count.
        if (projectList.size() == 0) {
            // It means there is no data, shows load more info
            ProjectSection section = manager.findProjectSection(
                    getGroup(groupPosition).name());
            // If the section has no tag and no project count,
            // it means empty case, we don't show the summary bar.
            if (section.getTag() == 0 && section.getProjectCount() == null) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else {
            return projectList.size();
        }
    }

    @Override
    public ProjectGroup getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public Project getChild(int groupPosition, int childPosition) {
        LazyList<Project> projectList = children.get(groupPosition);
        // An empty list yields null for the placeholder row, and every bind and id method treats
        // null as that row.
        if (projectList.size() == 0) {
            // It means there is no data
            return null;
        }
        else {
            return projectList.get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Project p = getChild(groupPosition, childPosition);
        // Placeholder rows get ids counted down from Long.MAX_VALUE by group, so group 1's
        // placeholder is Long.MAX_VALUE - 1.
        return p == null ? (Long.MAX_VALUE - groupPosition) : p.getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            // The typeface is applied only at inflation; text and icon are reset on every bind.
            convertView = inflater.inflate(R.layout.project_list_group, parent, false);
            FontHelper.setTypeface(this.context,
                    (TextView) convertView.findViewById(R.id.textViewGroup), Typeface.NORMAL);
        }

        // set text
        String name = context.getString(groups[groupPosition].getDisplayNameId());
        TextView tv = (TextView) convertView.findViewById(R.id.textViewGroup);
        tv.setText(name);

        int iconRes = groups[groupPosition].getIconId();
        // The group icon is drawn to the left of the name with its intrinsic bounds.
        tv.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // shows load more info
        return childPosition != 0 || getChild(groupPosition, childPosition) != null;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not reported as stable, even though real rows use project ids.
        return false;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // The low 31 bits of the group id are shifted into the upper word, the top marker bits are
        // set, and the child id is ORed into the result. Group 2 with child 5 gives
        // 0x7000000200000005.
        return (0x7000000000000000L | (0x7FFFFFFFL & groupId) << 32 | childId);
    }

    //
    // Private
    //

    private void tap(SwipeTapInterceptor sti, int groupPosition, int childPosition, long id) {
        // Tap, subscribe, submit and share events are all dropped until
        // setOnProjectAdapterListener has been called.
        if (listener != null) {
            listener.onItemClick(sti, groupPosition, childPosition, id);
        }
    }

    private void subscribe(String alias, View v) {
        if (listener != null) {
            listener.onSubscribe(v, alias);
        }
    }

    private void submit(String alias, int group, int childPosition, long id, boolean supportedByMobileApp) {
        if (listener != null) {
            listener.onOpenSubmit(alias, group, childPosition, id, supportedByMobileApp);
        }
    }

    private void share(String alias, int groupPosition, int childPosition, long id) {
        if (listener != null) {
            listener.onShare(alias, groupPosition, childPosition, id);
        }
    }

    //
    // Public Externals
    //

    public void onSubscribeSuccessful(int id) {
        // The id is not used; redrawing makes getClassicChildView check each pending subscription
        // again.
        notifyDataSetChanged();
    }

    public void onSubscribeFailed(int id) {
        notifyDataSetChanged();
    }

    public void restoreState(Bundle savedInstanceState) {
        // Missing keys fall back to the Bundle defaults of false and 0. Nothing is redrawn here,
        // and an absent birthday leaves the current value unchanged.
        loggedIn = savedInstanceState.getBoolean(LOGGED_IN);
        revision = savedInstanceState.getInt(REVISION);
        if (savedInstanceState.containsKey(BIRTHDAY)) {
            birthday = new Date(savedInstanceState.getLong(BIRTHDAY));
        }
    }

    public void saveState(Bundle bundle) {
        // Birthday is stored as epoch milliseconds, which restoreState turns back into a Date.
        bundle.putBoolean(LOGGED_IN, loggedIn);
        bundle.putInt(REVISION, revision);
        if (birthday != null) {
            bundle.putLong(BIRTHDAY, birthday.getTime());
        }
    }

}
