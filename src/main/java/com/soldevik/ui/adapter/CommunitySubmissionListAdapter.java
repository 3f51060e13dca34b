/*
 * Binds a greenDAO LazyList of submissions to list rows showing a thumbnail, title, author avatar
 * and author name; tapping a thumbnail opens VideoPreviewActivity for that submission's video. The
 * final row uses a separate pending layout that shows the same data plus a load-more button, a
 * BullView and a no-data image, whose visibility follows the last submission's tag value. Pressing
 * load more swaps the button for the BullView and calls the registered listener with the
 * submission's code and position, so the owner can fetch more items. Two view types keep the
 * last-row layout from being recycled into ordinary rows.
 */
package com.soldevik.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.soldevik.R;
import com.soldevik.dao.Submission;
import com.soldevik.ui.activity.VideoPreviewActivity;
import com.soldevik.ui.view.BullView;
import com.soldevik.util.FontHelper;

import de.greenrobot.dao.query.LazyList;

/**
 * List adapter for community submissions.
 */
public class CommunitySubmissionListAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    /**
     * The adapter closes this list when setSubmissions replaces it with another one; it may be
     * null, in which case the adapter reports no rows.
     */
    private LazyList<Submission> submissions;

    private OnCommunitySubmissionListAdapterListener onCommunitySubmissionListAdapterListener;

    private Context context;

    /**
     * Attached to the BullView's parent, which makes that view clickable so taps on the loading
     * area are consumed there and do nothing.
     */
    private View.OnClickListener nullClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // do nothing
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the video URL that getView stores on the thumbnail each time a row is
            // bound, so the listener always opens the current row's video.
            String videoUrl = (String) v.getTag();
            Intent intent = VideoPreviewActivity.createIntent(context,
                    videoUrl);
            context.startActivity(intent);
        }
    };

    /**
     * Interface called when more items are needed.
     */
    public interface OnCommunitySubmissionListAdapterListener {
        /**
         * Receives the code of the last submission and that row's position when load more is
         * pressed.
         */
        void onRequestMoreItems(String projectCode, int lastVisibleItem);
    }

    public CommunitySubmissionListAdapter(Context context,
                                          LazyList<Submission> submissions) {
        this.context = context;
        this.submissions = submissions;
        layoutInflater = LayoutInflater.from(context);
    }

    public void setOnCommunitySubmissionListAdapterListener(
            OnCommunitySubmissionListAdapterListener onCommunitySubmissionListAdapterListener) {
        this.onCommunitySubmissionListAdapterListener = onCommunitySubmissionListAdapterListener;
    }

    public void setSubmissions(LazyList<Submission> submissions) {
        // Passing the same list again does nothing, so the list in use is never closed; a
        // different list causes the old one to be closed, releasing its cursor, before it is
        // swapped in.
        if (this.submissions != submissions) {
            if (this.submissions != null) {
                this.submissions.close();
            }
            this.submissions = submissions;
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return submissions == null ? 0 : submissions.size();
    }

    @Override
    public Submission getItem(final int position) {
        return submissions.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they change whenever rows shift.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // Gives 1 only for the last position and 0 for the rest: with 5 rows, position 4 gives 5/5
        // = 1, while positions 0 to 3 give at most 4/5 = 0 in integer division.
        return (position + 1) / getCount();
    }

    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        boolean isLastChild = (position == getCount() - 1);
        View view = convertView;
        if (view == null) {
            // Only the last row gets the pending layout; its view type, distinct from the others,
            // ensures a recycled convertView was inflated from the matching layout.
            view = layoutInflater.inflate(isLastChild ? R.layout.community_submission_pending_item : R.layout.community_submission_item, parent, false);

            // setup ViewHolder
            ViewHolder holder = new ViewHolder();

            holder.thumbnailImageView = (ImageView) view
                    .findViewById(R.id.imageViewThumbnail);
            holder.thumbnailImageView.setOnClickListener(onClickListener);
            holder.titleTextView = (TextView) view
                    .findViewById(R.id.textViewTitle);
            FontHelper.setTypeface(context, holder.titleTextView,
                    Typeface.NORMAL);
            holder.avatarImageView = (ImageView) view
                    .findViewById(R.id.imageViewAvatar);
            holder.authorTextView = (TextView) view
                    .findViewById(R.id.textViewAuthor);
            FontHelper.setTypeface(context, holder.authorTextView,
                    Typeface.NORMAL);
            if (isLastChild) {
                holder.loadMoreButton = (Button) view
                        .findViewById(R.id.buttonLoadMore);
                FontHelper.setTypeface(context, holder.loadMoreButton,
                        FontHelper.LIGHT);
                // Load-more views exist only in the pending layout, so they are looked up only for
                // the last row.
                holder.bullView = (BullView) view.findViewById(R.id.bullView);
                ((View) holder.bullView.getParent()).setOnClickListener(nullClickListener);
                holder.noDataImageView = (ImageView) view.findViewById(R.id.imageViewNoData);
            }
            view.setTag(holder);
        }
        Submission submission = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        // Cancels any pending load into this recycled view and clears it, so an earlier row's
        // thumbnail cannot appear.
        if (TextUtils.isEmpty(submission.getThumbnail())) {
            Picasso.with(context).cancelRequest(holder.thumbnailImageView);
            holder.thumbnailImageView.setImageDrawable(null);
        } else {
            Picasso.with(context)
                    .load(submission.getThumbnail())
                    .placeholder(
                            R.drawable.placeholder_loading)
                    .error(R.drawable.placeholder_error)
                    .into(holder.thumbnailImageView);
        }
        // The URL is set on every bind, not only at inflation, because recycled views change rows.
        holder.thumbnailImageView.setTag(submission.getVideoUrl());
        holder.titleTextView.setText(submission.getTitle());
        if (TextUtils.isEmpty(submission.getAvatarPath())) {
            Picasso.with(context).cancelRequest(holder.avatarImageView);
            holder.avatarImageView
                    .setImageResource(R.drawable.banner_no_avatar);
        } else {
            Picasso.with(context)
                    .load(submission.getAvatarPath())
                    .placeholder(
                            R.drawable.placeholder_loading)
                    .error(R.drawable.placeholder_error)
                    .into(holder.avatarImageView);
        }
        // The author line formats the full name into the author_ string resource.
        holder.authorTextView.setText(context.getString(R.string.author_,
                submission.getFullName()));
        if (isLastChild) {
            handleLastItem(submission, holder, position);
        }
        return view;
    }

    private void handleLastItem(final Submission submission,
                                final ViewHolder holder,
                                final int position) {
        final Button button = holder.loadMoreButton;
        final BullView bar = holder.bullView;
        // Reset first, so only state 4 shows the no-data image.
        holder.noDataImageView.setVisibility(View.GONE);
        // Tag 0 shows the button, 1 shows the BullView, 3 hides both, and 4 hides both and shows
        // the no-data banner; any other value leaves the button and BullView as the recycled view
        // had them.
        int state = submission.getTag();
        if (state == 0) {
            // show load more button
            button.setVisibility(View.VISIBLE);
            bar.setVisibility(View.INVISIBLE);
        } else if (1 == state) {
            button.setVisibility(View.INVISIBLE);
            bar.setVisibility(View.VISIBLE);
        } else if (3 == state) {
            button.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
        } else if (4 == state) {
            button.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            holder.noDataImageView.setVisibility(View.VISIBLE);
            holder.noDataImageView.setImageResource(R.drawable.banner_no_current_submissions);
        }
        // The listener is replaced on every bind so that it captures the current submission and
        // position.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // change button by spinner
                bar.setVisibility(View.VISIBLE);
                // The spinner appears at once, before the listener is called; the next bind then
                // sets visibility from the submission's tag again.
                button.setVisibility(View.INVISIBLE);
                // request more data, notifying the adapter
                if (onCommunitySubmissionListAdapterListener != null) {
                    onCommunitySubmissionListAdapterListener
                            .onRequestMoreItems(submission.getCode(), position);
                }
            }
        });
    }

    private static class ViewHolder {
        public ImageView thumbnailImageView;
        public TextView titleTextView;
        public ImageView avatarImageView;
        public TextView authorTextView;
        public Button loadMoreButton;
        public BullView bullView;
        public ImageView noDataImageView;
    }
}
