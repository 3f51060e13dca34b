/*
 * Lets the user trim, mute, preview or delete one segment of a stored video, working on a copy of
 * the segment's start, end and mute values held in fields. onViewCreated loads the segment through
 * DataManager, seeds those fields from the saved-state bundle or the segment, and wires the trim
 * bar, buttons and player. Every trim change flows through setTrimPositionsAndUpdate. Each time
 * playback starts it builds a fresh model segment from the current fields, so a restart applies
 * pending edits. DataManager is changed only by save or a confirmed delete, and both then pop the
 * back stack.
 */
package com.soldevik.ui.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.SoldevikContentProvider;
import com.soldevik.dao.Segment;
import com.soldevik.dao.Video;
import com.soldevik.ui.fragment.dialog.ConfirmDialogFragment;
import com.soldevik.ui.view.SoldevikVideoView;
import com.soldevik.ui.view.TrimView;
import com.soldevik.util.FontHelper;
import com.soldevik.video.FFmpeg;

/**
 * Needs the PHASE_CODE and SEGMENT_POSITION arguments, so create it through newInstance; onCreate
 * reads them with no null check.
 */
public class EditSegmentFragment extends Fragment {

    static final String TAG = "EditSegmentFragment";

    private static final String SEGMENT_POSITION = "segment_position";
    private static final String PHASE_CODE = "phaseCode";

    /**
     * Bundle keys for the edit in progress, written in onSaveInstanceState and read back in
     * onViewCreated so unsaved trims and the mute choice survive recreation.
     */
    private static final String START_TIME_MILLIS = "startTimeMillis";
    private static final String END_TIME_MILLIS = "endTimeMillis";
    private static final String MUTE = "mute";

    /**
     * Tag of the delete confirmation dialog, used both to show it and to find it again in
     * onResume.
     */
    private static final String DELETE_CLIP_CONFIRMATION = "delete_clip_confirmation";

    private String phaseCode;
    private DataManager manager;
    private Video video;
    private int segmentPosition;
    private int totalDuration;
    private ImageView thumbnailImageView;
    private SoldevikVideoView videoView;
    private ImageView playImageView;
    private View muteButton;
    private TrimView trimView;
    private TextView durationTextView;
    private FFmpeg.Resolution resolution;
    private View bullView;

    /**
     * Working copy of the edit; the stored segment changes only when save passes these to
     * DataManager.
     */
    private int startTimeMillis;
    private int endTimeMillis;
    private boolean mute;

    /**
     * Packs the video's phase code and the segment's index in that video's segment list into the
     * arguments, which survive recreation.
     */
    public static EditSegmentFragment newInstance(String phaseCode, int segmentPosition) {
        EditSegmentFragment fragment = new EditSegmentFragment();

        Bundle args = new Bundle();
        args.putString(PHASE_CODE, phaseCode);
        args.putInt(SEGMENT_POSITION, segmentPosition);
        fragment.setArguments(args);

        return fragment;
    }

    public EditSegmentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phaseCode = getArguments().getString(PHASE_CODE);
        segmentPosition = getArguments().getInt(SEGMENT_POSITION);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_segment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        manager = SoldevikApplication.getInstance().getDataManager();
        video = manager.findVideo(phaseCode);

        // segmentPosition must be a valid index into this video's segment list; showVideoThumbnail
        // and togglePlayback repeat the same lookup.
        final Segment segment = video.getSegments().get(segmentPosition);
        final int rotate = segment.getRotate();
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        resolution = FFmpeg.findTargetResolution(video, screenWidth, Integer.MAX_VALUE);
        videoView = (SoldevikVideoView) view.findViewById(R.id.soldevikVideoView);
        // The player's parent is resized to the resolution chosen for this video and screen width,
        // and togglePlayback passes the same width and height as the source size.
        final ViewGroup viewGroup = (ViewGroup) videoView.getParent();
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(resolution.width, resolution.height);
        viewGroup.setLayoutParams(params);

        // When a clip plays to the end, the still thumbnail and play icon return, matching the
        // stopped state that togglePlayback sets.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playImageView.setImageResource(R.drawable.ic_play);
                thumbnailImageView.setVisibility(View.VISIBLE);
            }
        });

        // bullView is visible only while the player is seeking.
        videoView.setOnSeekListener(new SoldevikVideoView.OnSeekListener() {
            @Override
            public void onSeekStarted() {
                bullView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSeekFinished() {
                bullView.setVisibility(View.INVISIBLE);
            }
        });

        thumbnailImageView = (ImageView) view.findViewById(R.id.imageViewThumbnail);
        playImageView = (ImageView) view.findViewById(R.id.imageViewPlay);
        playImageView.setOnClickListener(onClickListener);
        bullView = view.findViewById(R.id.bullView);

        final View deleteButton = view.findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(onClickListener);

        final TextView editClipTextView = (TextView) view.findViewById(R.id.textViewEditClip);
        FontHelper.setTypeface(getActivity(), editClipTextView, FontHelper.LIGHT);

        durationTextView = (TextView) view.findViewById(R.id.textViewDuration);
        FontHelper.setTypeface(getActivity(), durationTextView, FontHelper.LIGHT);

        muteButton = view.findViewById(R.id.buttonMute);
        muteButton.setOnClickListener(onClickListener);

        trimView = (TrimView) view.findViewById(R.id.trimView);
        totalDuration = segment.getTotalDuration();
        // A saved bundle takes precedence over the stored segment, so edits made before a rotation
        // are kept rather than reset to the persisted values.
        if (savedInstanceState != null) {
            mute = savedInstanceState.getBoolean(MUTE);
            startTimeMillis = savedInstanceState.getInt(START_TIME_MILLIS);
            endTimeMillis = savedInstanceState.getInt(END_TIME_MILLIS);
        } else {
            mute = segment.getMute();
            startTimeMillis = segment.getStartTimeMillis();
            endTimeMillis = segment.getEndTimeMillis();
        }
        showVideoThumbnail(startTimeMillis);
        muteButton.setActivated(mute);
        // The trim bar gets the full clip length as its range, and the duration label is filled
        // now because the listener below reports only later changes.
        trimView.setVideo(totalDuration, startTimeMillis, endTimeMillis);
        setTrimPositionsAndUpdate(startTimeMillis, endTimeMillis);
        trimView.setOnTrimPositionsChangeListener(new TrimView.OnTrimPositionsChangeListener() {
            @Override
            public void onTrimPositionsChanged(int startTimeMillis, int endTimeMillis) {
                setTrimPositionsAndUpdate(startTimeMillis, endTimeMillis);
            }

            @Override
            public void onTrimPositionsChangeFinished(int startTimeMillis, int endTimeMillis) {
                setTrimPositionsAndUpdate(startTimeMillis, endTimeMillis);
                showVideoThumbnail(startTimeMillis);

                // Stopping and starting again restarts playback with the new trim range, because
                // togglePlayback builds its source from the fields just updated.
                if (videoView.isPlaying()) {
                    togglePlayback();
                    togglePlayback();
                }
            }
        });

        final int width = segment.getVideoWidth();
        final int height = segment.getVideoHeight();
        final LinearLayout thumbnailsContainer =
                (LinearLayout) view.findViewById(R.id.thumbnailsContainer);
        // Thumbnail sizing needs the container's laid-out width and height, so loading waits for a
        // pre-draw pass; the listener removes itself so it runs once, and returns true so the
        // frame still draws.
        thumbnailsContainer.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // For multiples of 180 degrees the stored width and height are used as
                        // they are; other rotations swap them so the thumbnails take the on-screen
                        // aspect.
                        if (rotate % 180 == 0) {
                            loadThumbnails(segment.getFilename(), thumbnailsContainer, width,
                                    height, rotate);
                        } else {
                            loadThumbnails(segment.getFilename(), thumbnailsContainer, height,
                                    width, rotate);
                        }
                        thumbnailsContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                        return true;
                    }
                });

        final Button saveButton = (Button) view.findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(onClickListener);
        FontHelper.setTypeface(getActivity(), saveButton, FontHelper.NORMAL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is found by tag and given this instance's listener, so a confirm after
        // recreation reaches the live fragment.
        Fragment f = getChildFragmentManager().findFragmentByTag(DELETE_CLIP_CONFIRMATION);
        if (f instanceof ConfirmDialogFragment) {
            ((ConfirmDialogFragment) f).setOnConfirmListener(confirmListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the fragment leaves the foreground, and bullView is hidden in case a
        // seek was under way.
        if (videoView.isPlaying()) {
            togglePlayback();
            bullView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(MUTE, mute);
        outState.putInt(START_TIME_MILLIS, startTimeMillis);
        outState.putInt(END_TIME_MILLIS, endTimeMillis);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imageViewPlay:
                    togglePlayback();
                    break;
                case R.id.buttonMute:
                    // The button's activated state mirrors the mute field, so a click flips it.
                    mute(!view.isActivated());
                    break;
                case R.id.buttonDelete:
                    showDeleteSegmentConfirmation();
                    break;
                case R.id.buttonSave:
                    save();
                    break;
            }
        }
    };

    private ConfirmDialogFragment.OnConfirmListener confirmListener =
            new ConfirmDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    onDeleteSegment();
                }
            };

    /**
     * Fills the strip with enough thumbnails to cover its width, each as tall as the strip and as
     * wide as the video aspect allows, sampled at even steps through the full clip. Example: a
     * 1000x100 strip and a 1920x1080 clip give views 177 px wide; 1000/177 is 5 with remainder
     * 115, so a sixth, partly clipped view is added, and a 12000 ms clip is sampled every 2000 ms
     * from 0 to 10000.
     */
    private void loadThumbnails(String filename, LinearLayout thumbnailsContainer, int width,
                                int height, int rotate) {
        final Picasso picasso = Picasso.with(getActivity());

        final int imageViewWidth =
                (int) (((float) thumbnailsContainer.getHeight() / height) * width);

        final int imageViewsNumber = thumbnailsContainer.getWidth() / imageViewWidth +
                (int) Math.signum(thumbnailsContainer.getWidth() % imageViewWidth);

        // Thumbnails are requested at the larger of the view's two sides, 177 in the example
        // above.
        final int dimension = Math.max(imageViewWidth, thumbnailsContainer.getHeight());

        long timeMillis = 0;

        // Integer division, so the last sample falls before the end of the clip.
        final long step = totalDuration / imageViewsNumber;

        for (int i = 0; i < imageViewsNumber; ++i) {
            final ImageView imageView = new ImageView(getActivity());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageViewWidth,
                    thumbnailsContainer.getHeight());
            thumbnailsContainer.addView(imageView, params);

            final Uri uri = SoldevikContentProvider
                    .getThumbnailUri(filename, dimension, i * step + timeMillis,
                            rotate);
            picasso.load(uri)
                    .error(R.drawable.placeholder_error)
                    .into(imageView);
        }
    }

    /**
     * Shows the still frame at timeMillis over the player, requested at screen width with the
     * segment's rotation; togglePlayback hides it while playing.
     */
    private void showVideoThumbnail(int timeMillis) {
        final Segment segment = video.getSegments().get(segmentPosition);
        final String filename = segment.getFilename();
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        thumbnailImageView.setVisibility(View.VISIBLE);
        Uri uri = SoldevikContentProvider.getThumbnailUri(filename, screenWidth, timeMillis,
                segment.getRotate());
        Picasso.with(getActivity())
                .load(uri)
                .error(R.drawable.placeholder_error)
                .noFade()
                .noPlaceholder()
                .into(thumbnailImageView);
    }

    /**
     * The one path for trim changes: stores the range and shows its length in seconds, so 2500 to
     * 6000 ms shows 3.5.
     */
    private void setTrimPositionsAndUpdate(int startTimeMillis, int endTimeMillis) {
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;

        final int duration = endTimeMillis - startTimeMillis;
        durationTextView.setText(getString(R.string.video_duration, duration / 1000f));
    }

    private void showDeleteSegmentConfirmation() {
        final ConfirmDialogFragment f = ConfirmDialogFragment
                .newInstance(R.string.clip_remove_confirmation, R.string.remove);
        f.setOnConfirmListener(confirmListener);
        f.show(getChildFragmentManager(), DELETE_CLIP_CONFIRMATION);
    }

    /**
     * Deletes the segment at segmentPosition; then, if the video's segment list holds a single
     * entry, deletes index 0 as well, and leaves the screen in both cases.
     */
    private void onDeleteSegment() {
        manager.deleteSegment(phaseCode, segmentPosition);
        if (video.getSegments().size() == 1) {
            manager.deleteSegment(phaseCode, 0);
        }
        getFragmentManager().popBackStack();
    }

    /**
     * Sets the mute flag and button state; if the clip is playing, playback restarts so the
     * rebuilt source uses the new flag.
     */
    private void mute(boolean mute) {
        this.mute = mute;
        muteButton.setActivated(mute);

        if (videoView.isPlaying()) {
            togglePlayback();
            // Now it will be stopped. Start playing.
            togglePlayback();
        }
    }

    /**
     * Persists the working trim range and mute flag, then returns to the previous screen.
     */
    private void save() {
        manager.updateSegment(phaseCode, segmentPosition, mute, startTimeMillis, endTimeMillis);
        getFragmentManager().popBackStack();
    }

    /**
     * Stops, or starts from a fresh source built from the current trim range and mute flag, with
     * the stored segment supplying only the file name. While playing, the play icon is cleared and
     * the still thumbnail is hidden; stopping restores both.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.stop();
            playImageView.setImageResource(R.drawable.ic_play);
            thumbnailImageView.setVisibility(View.VISIBLE);
        } else {
            // The video is fetched again from DataManager here instead of using the field set in
            // onViewCreated.
            final Video video = manager.findVideo(phaseCode);
            final Segment segment = video.getSegments().get(segmentPosition);
            final com.soldevik.model.Segment modelSegment = new com.soldevik.model.Segment();
            modelSegment.filename = segment.getFilename();
            modelSegment.startTimeMillis = startTimeMillis;
            modelSegment.endTimeMillis = endTimeMillis;
            modelSegment.mute = mute;
            modelSegment.videoWidth = resolution.width;
            modelSegment.videoHeight = resolution.height;

            videoView.setSource(modelSegment);
            videoView.start();
            playImageView.setImageDrawable(null);
            thumbnailImageView.setVisibility(View.INVISIBLE);
        }
    }
}
