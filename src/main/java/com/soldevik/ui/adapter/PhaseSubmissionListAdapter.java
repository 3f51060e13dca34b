/*
 * Shows submissions as rows with a thumbnail and a title; tapping a thumbnail opens
 * VideoPreviewActivity for that submission's video. A single click listener serves all rows. It
 * learns which video to play from the URL that getView stores as the thumbnail's tag.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.soldevik.R;
import com.soldevik.dao.Submission;
import com.soldevik.ui.activity.VideoPreviewActivity;
import com.soldevik.util.FontHelper;

import java.util.List;

public class PhaseSubmissionListAdapter extends BaseAdapter {
    private Context context;
    private final LayoutInflater layoutInflater;
    private List<Submission> submissions;

    /**
     * Shared by every thumbnail. The tag read here is rewritten on each bind, so a recycled row
     * opens the video of the submission it currently shows.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String videoUrl = (String) v.getTag();
            Intent intent = VideoPreviewActivity.createIntent(context, videoUrl);
            context.startActivity(intent);
        }
    };

    public PhaseSubmissionListAdapter(Context context, List<Submission> submissions) {
        this.context = context;
        this.submissions = submissions;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the reference without notifying observers; notifyDataSetChanged must follow for the
     * list to redraw.
     */
    public void setSubmissions(List<Submission> submissions) {
        this.submissions = submissions;
    }

    @Override
    public int getCount() {
        // Requires a non-null list; an empty list gives no rows.
        return submissions.size();
    }

    @Override
    public Submission getItem(int position) {
        return submissions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so they shift when the submissions list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The click listener and typeface are set once per inflated row; per-item data is
            // applied below on every bind.
            row = layoutInflater.inflate(R.layout.phase_submission_item, parent, false);
            ViewHolder h = new ViewHolder();
            h.thumbnailImageView = (ImageView) row.findViewById(R.id.imageViewThumbnail);
            h.thumbnailImageView.setOnClickListener(onClickListener);
            h.titleTextView = (TextView) row.findViewById(R.id.textViewTitle);
            FontHelper.setTypeface(context, h.titleTextView, Typeface.NORMAL);
            row.setTag(h);
        }
        Submission submission = getItem(position);
        ViewHolder h = (ViewHolder) row.getTag();
        // With no thumbnail, any pending Picasso load into this recycled view is cancelled so it
        // cannot fill the cleared image later.
        if (TextUtils.isEmpty(submission.getThumbnail())) {
            Picasso.with(context).cancelRequest(h.thumbnailImageView);
            h.thumbnailImageView.setImageDrawable(null);
        } else {
            Picasso.with(context).load(submission.getThumbnail()).placeholder(R.drawable.placeholder_loading).error(R.drawable.placeholder_error).into(h.thumbnailImageView);
        }
        // The video URL stored here is what the shared click listener passes to
        // VideoPreviewActivity.
        h.thumbnailImageView.setTag(submission.getVideoUrl());
        h.titleTextView.setText(submission.getTitle());
        return row;
    }

    private static class ViewHolder {
        public ImageView thumbnailImageView;
        public TextView titleTextView;
    }
}
