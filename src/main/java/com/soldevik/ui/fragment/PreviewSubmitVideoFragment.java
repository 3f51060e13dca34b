/*
 * Shows a preview of the video recorded for one phase and submits the final upload once
 * restriction checks pass. onViewCreated sizes the VideoView and asks the service helper to
 * transcode a preview, unless a preview is already prepared or a request is outstanding.
 * serviceResultListener, registered in onResume and removed in onPause, receives the transcode and
 * upload results. Submitting goes through RestrictionValidator, whose listener callbacks open
 * login, show the NDA dialog, or start concatAndUploadVideo with a progress dialog. Request ids,
 * the prepared flag, the playback position and the validator all survive recreation through the
 * saved-instance bundle, and a request id of zero means nothing is outstanding.
 */
package com.soldevik.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.squareup.picasso.Picasso;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.SoldevikContentProvider;
import com.soldevik.dao.Project;
import com.soldevik.dao.Video;
import com.soldevik.service.ResultKeeper;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.ConcatAndUploadVideoCommand;
import com.soldevik.service.command.TranscodeVideoCommand;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.fragment.dialog.ConfirmDialogFragment;
import com.soldevik.ui.fragment.dialog.ContestRulesDialogFragment;
import com.soldevik.ui.fragment.dialog.NdaDialogFragment;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.ui.restriction.RestrictionHelper;
import com.soldevik.ui.restriction.RestrictionValidator;
import com.soldevik.util.FontHelper;
import com.soldevik.util.Utils;
import com.soldevik.video.FFmpeg;
import com.soldevik.video.VideoUtils;

import java.io.File;

public class PreviewSubmitVideoFragment extends Fragment {

    private static final String PROJECT_ALIAS = "projectAlias";
    private static final String PHASE_CODE = "phaseCode";

    /**
     * Keys for the saved-instance bundle; the two keys above are only for the arguments set in
     * newInstance.
     */
    private static final String CONCAT_AND_UPLOAD_VIDEO_REQUEST_ID =  "concatAndUploadVideoRequestId";
    private static final String TRANSCODE_VIDEO_REQUEST_ID = "transcodeVideoRequestId";
    private static final String VIDEO_PREPARED = "videoPrepared";
    private static final String CURRENT_POSITION = "currentPosition";
    private static final String RESTRICTION_VALIDATOR = "restriction_validator";

    /**
     * One request code serves both login intents, so onActivityResult resumes the validator
     * whichever of them succeeded.
     */
    private static final int REQUEST_LOGIN = 3;

    private String projectAlias;
    private String phaseCode;

    /**
     * Treated as milliseconds: it is shown divided by 1000 as seconds and compared against the
     * 30000 limit in updateSubmitButton.
     */
    private int totalDuration;

    private ImageView thumbnailImageView;
    private VideoView videoView;
    private ImageView playImageView;
    private ProgressBar transcodeProgressBar;
    /**
     * Made visible together with the progress bar while a transcode runs, and hidden again when it
     * ends.
     */
    private View bullView;

    private Button submitButton;
    private CheckBox acceptCheckBox;

    private Video video;
    /**
     * Set only after a successful transcode has loaded the preview file into the VideoView;
     * togglePlayback and onCancelListener use it to choose between playing the file and
     * transcoding again.
     */
    private boolean videoPrepared;

    /**
     * Both ids come from the service helper and go back to zero on completion, failure or
     * cancellation, and the lifecycle methods test them against zero.
     */
    private int concatAndUploadVideoRequestId;
    private int transcodeVideoRequestId;

    private ServiceHelper serviceHelper;
    private DataManager manager;

    private RestrictionValidator restrictionValidator;

    /**
     * onCreate reads these arguments without a null check, so the fragment must be created through
     * this method.
     */
    public static PreviewSubmitVideoFragment newInstance(String projectAlias, String phaseCode) {
        PreviewSubmitVideoFragment fragment = new PreviewSubmitVideoFragment();
        Bundle args = new Bundle();
        args.putString(PROJECT_ALIAS, projectAlias);
        args.putString(PHASE_CODE, phaseCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectAlias = getArguments().getString(PROJECT_ALIAS);
        phaseCode = getArguments().getString(PHASE_CODE);

        // A recreated fragment takes its request ids, prepared flag and validator state from the
        // bundle; a fresh one starts with zero ids and a new validator.
        if (savedInstanceState != null) {
            concatAndUploadVideoRequestId = savedInstanceState.getInt(CONCAT_AND_UPLOAD_VIDEO_REQUEST_ID);
            transcodeVideoRequestId = savedInstanceState.getInt(TRANSCODE_VIDEO_REQUEST_ID);
            videoPrepared = savedInstanceState.getBoolean(VIDEO_PREPARED);
            restrictionValidator = savedInstanceState.getParcelable(RESTRICTION_VALIDATOR);
        } else {
            restrictionValidator = new RestrictionValidator();
        }
        // This runs after either branch, so a restored validator also reports to this instance's
        // listener.
        restrictionValidator.setOnRestrictionValidatorListener(onRestrictionValidatorListener);

        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
        manager = SoldevikApplication.getInstance().getDataManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_submit_video, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        video = manager.findVideo(phaseCode);

        // we show the video at the width equal to screen width
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Integer.MAX_VALUE is passed as the height limit, so only the screen width bounds the
        // displayed size.
        FFmpeg.Resolution videoResolution = FFmpeg.findTargetResolution(video, screenWidth, Integer.MAX_VALUE);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(videoResolution.width, videoResolution.height));
        // This restores the play icon and thumbnail when playback ends. playImageView is assigned
        // a few lines later, but the callback can only fire after playback has started.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playImageView.setImageResource(R.drawable.ic_play);
                thumbnailImageView.setVisibility(View.VISIBLE);
            }
        });

        thumbnailImageView = (ImageView) view.findViewById(R.id.imageViewThumbnail);
        playImageView = (ImageView) view.findViewById(R.id.imageViewPlay);
        playImageView.setOnClickListener(onClickListener);
        bullView = view.findViewById(R.id.bullView);
        transcodeProgressBar = (ProgressBar) view.findViewById(R.id.progressBarTranscode);
        view.findViewById(R.id.buttonDelete).setOnClickListener(onClickListener);
        TextView tvEdit = (TextView) view.findViewById(R.id.textViewEditVideo);
        FontHelper.setTypeface(getActivity(), tvEdit, FontHelper.LIGHT);

        // With no video the duration stays 0 and the label shows 0 seconds.
        totalDuration = 0;
        if (video != null) {
            totalDuration = VideoUtils.getTotalVideoDurationFromDaoSegments(video.getSegments());
        }
        final TextView tvVideoDuration = (TextView) view.findViewById(R.id.textViewDuration);
        FontHelper.setTypeface(getActivity(), tvVideoDuration, FontHelper.NORMAL);
        // The milliseconds are passed as seconds to the format string; for example 12500 is passed
        // as 12.5.
        tvVideoDuration.setText(getString(R.string.video_duration,
                ((float)totalDuration) / 1000));


        acceptCheckBox = (CheckBox) view.findViewById(R.id.checkBoxAccept);
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSubmitButton();
            }
        });

        TextView tvContestRules = (TextView) view.findViewById(R.id.textViewContestRules);
        tvContestRules.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence contestRulesClickableText = Utils.getContestRulesClickableText(getActivity(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContestRulesDialogFragment.newInstance().show(getChildFragmentManager(), null);
                    }
                });
        tvContestRules.setText(contestRulesClickableText);
        FontHelper.setTypeface(getActivity(), tvContestRules, FontHelper.NORMAL);

        submitButton = (Button) view.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(onClickListener);
        FontHelper.setTypeface(getActivity(), submitButton, FontHelper.NORMAL);
        // The initial call leaves the button disabled until the accept box is checked.
        updateSubmitButton();

        // An upload in progress only shows a thumbnail. A prepared preview is reloaded and resumed
        // at the saved position, or else shows its thumbnail. With neither a preview nor a
        // transcode, a new transcode starts. A transcode still pending is left for onResume to
        // show.
        if (concatAndUploadVideoRequestId == 0) {
            if (videoPrepared) {
                File previewVideoFile = VideoUtils.getPreviewVideoFile(getActivity(), video);
                videoView.setVideoPath(previewVideoFile.getAbsolutePath());

                // The position is saved only if the video was playing when paused; when the key is
                // absent, getInt returns 0 and the thumbnail is shown.
                int currentVideoPosition = 0;
                if (savedInstanceState != null) {
                    currentVideoPosition = savedInstanceState.getInt(CURRENT_POSITION);
                }
                if (currentVideoPosition != 0) {
                    // If we had watched some portion of the video, play it.
                    videoView.seekTo(currentVideoPosition);
                    videoView.start();
                    playImageView.setImageDrawable(null);
                } else {
                    showVideoThumbnail();
                }
            } else if (transcodeVideoRequestId == 0) {
                // Start transcoding a new preview video.
                startTranscodingPreviewAndUpdateUI();
            }
        } else {
            // Show a thumbnail while we're preparing the final video for upload.
            showVideoThumbnail();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dialogs recreated by the child fragment manager are found by the tags used to show them,
        // and this instance's listeners are attached to them again.
        ProgressDialogFragment progressDialogFragment =  (ProgressDialogFragment) getChildFragmentManager()
                .findFragmentByTag(ProgressDialogFragment.TAG);
        if (progressDialogFragment != null) {
            progressDialogFragment.setOnCancelListener(onCancelListener);
        }
        Fragment ndaFragment = getChildFragmentManager().findFragmentByTag("NdaDialogFragment");
        if (ndaFragment instanceof NdaDialogFragment) {
            ((NdaDialogFragment) ndaFragment).setOnNdaDialogListener(onNdaDialogListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This does the same for the delete confirmation dialog, so a confirm after rotation still
        // reaches onDeleteVideo.
        Fragment deleteClipFragment = getChildFragmentManager().findFragmentByTag(DELETE_CLIP_CONFIRMATION);
        if (deleteClipFragment instanceof ConfirmDialogFragment) {
            ((ConfirmDialogFragment) deleteClipFragment).setOnConfirmListener(confirmListener);
        }

        // Results are heard only between onResume and onPause; the checks below catch up on
        // requests that finished while nothing was listening.
        serviceHelper.addListener(serviceResultListener);

        // An upload that finished unobserved is judged by whether the phase's video still exists.
        // A null video is handled as success; otherwise any message ResultKeeper stored is shown.
        if (concatAndUploadVideoRequestId != 0
                && !serviceHelper.isPending(concatAndUploadVideoRequestId)) {
            concatAndUploadVideoRequestId = 0;
            video = manager.findVideo(phaseCode);
            if (video == null) {
                // Submission succeeded.
                handleSuccessfulSubmission();
            } else {
                String errorMessage = ResultKeeper.getInstance().getSubmissionErrorMessage(getActivity());
                if (errorMessage != null) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // A transcode that ended while paused only has its UI reverted; videoPrepared stays false,
        // so the next play tap starts another transcode.
        if (transcodeVideoRequestId != 0) {
            // Show the in-progress view while the transcoding request is still pending.
            if (serviceHelper.isPending(transcodeVideoRequestId)) {
                updateUIForTranscoding();
            } else {
                // The request has completed.
                revertUIAfterTranscoding();
                transcodeVideoRequestId = 0;
            }
        }

        // This clears the position so a later save does not write a stale value from an earlier
        // pause.
        playbackPositionToSave = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is recorded before togglePlayback pauses the video, which also brings back
        // the play icon and thumbnail.
        if (videoView.isPlaying()) {
            playbackPositionToSave = videoView.getCurrentPosition();
            togglePlayback();
        }
        serviceHelper.removeListener(serviceResultListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isRemoving separates final removal from recreation, so a transcode keeps running across
        // a configuration change and is cancelled only when the screen is left.
        if (isRemoving() && transcodeVideoRequestId != 0) {
            // We are removing the fragment - cancel the pending transcoding request.
            serviceHelper.cancelRequest(transcodeVideoRequestId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CONCAT_AND_UPLOAD_VIDEO_REQUEST_ID, concatAndUploadVideoRequestId);
        outState.putInt(TRANSCODE_VIDEO_REQUEST_ID, transcodeVideoRequestId);
        outState.putBoolean(VIDEO_PREPARED, videoPrepared);
        // null means the video was not playing at the last pause, so no position is stored.
        if (playbackPositionToSave != null) {
            outState.putInt(CURRENT_POSITION, playbackPositionToSave);
        }
        outState.putParcelable(RESTRICTION_VALIDATOR, restrictionValidator);
    }

    /**
     * When this fragment is nested, the parent fragment starts the activity instead of this one.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // start the activity from the parent fragment if there is one
        Fragment parentFragment = getParentFragment();
        if (parentFragment == null) {
            super.startActivityForResult(intent, requestCode);
        } else {
            parentFragment.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_LOGIN:
            if (resultCode == Activity.RESULT_OK) {
                // After a successful login the validator continues its pending check; a cancelled
                // login leaves it waiting.
                restrictionValidator.onRequestCompleted();
            }
            break;

        default:
            // don't do anything
        }
    }

    /**
     * One listener serves the play, delete and submit views, dispatching on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.imageViewPlay:
                togglePlayback();
                break;

            case R.id.buttonDelete:
                showDeleteVideoConfirmation();
                break;

            case R.id.buttonSubmit:
                submitToServer();
                break;

            default:
                // Do nothing.
            }
        }
    };

    /**
     * Used to post dialog shows so they run after the current callback has returned.
     */
    private Handler handler = new Handler();

    private void startTranscodingPreviewAndUpdateUI() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The preview is requested at half the screen width; for example, a 1080-pixel screen asks
        // for 540.
        transcodeVideoRequestId = serviceHelper.transcodeVideo(phaseCode, null, screenWidth / 2);
        updateUIForTranscoding();
    }

    private void updateUIForTranscoding() {
        // The secondary progress is reset because progress results from the previous run may have
        // left it filled.
        transcodeProgressBar.setSecondaryProgress(0);
        transcodeProgressBar.setVisibility(View.VISIBLE);
        bullView.setVisibility(View.VISIBLE);
        playImageView.setImageDrawable(null);
    }

    private void revertUIAfterTranscoding() {
        transcodeProgressBar.setVisibility(View.INVISIBLE);
        bullView.setVisibility(View.INVISIBLE);
        playImageView.setImageResource(R.drawable.ic_play);
    }

    /**
     * Pausing shows the thumbnail again. A prepared preview restarts from 0 rather than resuming.
     * With nothing prepared and no transcode pending, a transcode starts. A tap during a pending
     * transcode does nothing.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playImageView.setImageResource(R.drawable.ic_play);
            thumbnailImageView.setVisibility(View.VISIBLE);
        } else if (videoPrepared) {
            videoView.seekTo(0);
            videoView.start();
            playImageView.setImageDrawable(null);
            thumbnailImageView.setVisibility(View.INVISIBLE);
        } else if (transcodeVideoRequestId == 0) {
            // request transcoding if there wasn't one.
            startTranscodingPreviewAndUpdateUI();
            thumbnailImageView.setVisibility(View.INVISIBLE);
        }
    }

    private static final String DELETE_CLIP_CONFIRMATION = "delete_clip_confirmation";

    private void showDeleteVideoConfirmation() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                R.string.video_clear_confirmation, R.string.clear);
        dialog.setOnConfirmListener(confirmListener);
        dialog.show(getChildFragmentManager(), DELETE_CLIP_CONFIRMATION);
    }

    private ConfirmDialogFragment.OnConfirmListener confirmListener = new ConfirmDialogFragment.OnConfirmListener() {
        @Override
        public void onConfirm() {
            onDeleteVideo();
        }
    };

    /**
     * The local video for the phase is deleted and this screen is popped off the back stack.
     */
    private void onDeleteVideo() {
        manager.deleteVideo(phaseCode);
        getFragmentManager().popBackStack();
    }

    /**
     * The preview transcode is cancelled and playback stopped before the validator runs its
     * checks. The validator answers through onRestrictionValidatorListener, and only
     * onFinalSubmitToServerAllowed starts the upload.
     */
    private void submitToServer() {

        // Cancel the local video preview request.
        serviceHelper.cancelRequest(transcodeVideoRequestId);

        // Stop playback before submitting.
        if (videoView.isPlaying()) {
            togglePlayback();
        }

        restrictionValidator.finalSubmitToServerRequested(projectAlias, null);
    }

    /**
     * Submission needs the accept box checked, a duration of at most 30000 ms, and a non-empty
     * title when a video exists. For example, 30000 passes and 30001 is refused with a toast. The
     * toasts appear each time the box is checked while a rule fails.
     */
    private void updateSubmitButton() {
        if (!acceptCheckBox.isChecked()) {
            submitButton.setEnabled(false);
        } else {
            final int maxDuration = 30000;
            if (totalDuration > maxDuration) {
                Toast.makeText(getActivity(), "Total duration should be less then " + maxDuration/1000 + " seconds.", Toast.LENGTH_LONG).show();
                submitButton.setEnabled(false);
            } else {
                Project p = manager.findProject(projectAlias);
                p.getBumperRequired();
                if (video != null) {
                    String title = video.getTitle();
                    if (TextUtils.isEmpty(title)) {
                        Toast.makeText(getActivity(), "Title is required", Toast.LENGTH_LONG).show();
                        submitButton.setEnabled(false);
                        return;
                    }
                }
                submitButton.setEnabled(true);
            }
        }
    }

    /**
     * The frame time is the smaller of one second and half the duration; for example, 1500 ms
     * gives 750 and 8000 ms gives 1000. The frame is taken from the preview file through the
     * content provider.
     */
    private void showVideoThumbnail() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        long time = Math.min(1000, totalDuration / 2);
        thumbnailImageView.setVisibility(View.VISIBLE);
        Uri uri = SoldevikContentProvider.getThumbnailUri(VideoUtils.getPreviewVideoFile(getActivity(), video)
                .getAbsolutePath(), screenWidth, time, 0);
        Picasso.with(getActivity()).load(uri)
                .error(R.drawable.placeholder_error)
                .noFade().into(thumbnailImageView);
    }

    /**
     * Cancelling the progress dialog cancels the upload and clears its id, then returns the screen
     * to its preview state.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancel the final video stitch + submission request.
            serviceHelper.cancelRequest(concatAndUploadVideoRequestId);
            concatAndUploadVideoRequestId = 0;

            if (!videoPrepared) {
                // No local video preview yet; restart transcoding.
                startTranscodingPreviewAndUpdateUI();
            } else {
                // We've already created a local video preview; reload it.
                File previewVideoFile = VideoUtils.getPreviewVideoFile(getActivity(), video);
                videoView.setVideoPath(previewVideoFile.getAbsolutePath());
            }
        }
    };

    /**
     * The validator picks which of these callbacks runs. Both login paths use REQUEST_LOGIN, and
     * age or location restrictions forward RESULT_OK to the target fragment through closeSubmit.
     */
    private RestrictionValidator.OnRestrictionValidatorListener onRestrictionValidatorListener
            = new RestrictionValidator.OnRestrictionValidatorListener() {

        @Override
        public void onMissingInfoRequired() {
            Intent intent = LoginActivity.createIntent(getActivity(), true);
            startActivityForResult(intent, REQUEST_LOGIN);
        }

        @Override
        public void onRestrictedByAge(int maxAge) {
            RestrictionHelper.showRestrictedByAge(getActivity(), maxAge);
            closeSubmit();
        }

        @Override
        public void onRestrictedByLocation(String errorMessage) {
            RestrictionHelper.showRestrictedByGeo(getActivity(), errorMessage);
            closeSubmit();
        }

        @Override
        public void onOpenSubmitScreenAllowed() {
            // don't do anything, it should be already open
        }

        @Override
        public void onLoginRequired() {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQUEST_LOGIN);
        }

        @Override
        public void onShowNdaAllowed() {
            // don't do anything
        }

        // This is the only place the upload starts; its id is given to the progress dialog, and
        // the result comes back through serviceResultListener.
        @Override
        public void onFinalSubmitToServerAllowed() {
            // Start uploading process
            concatAndUploadVideoRequestId = serviceHelper.concatAndUploadVideo(phaseCode);
            showProgressDialog(concatAndUploadVideoRequestId);
        }

        @Override
        public void onNdaRequired() {
            attachNdaDialogFragment();
        }

    };

    /**
     * Accepting the NDA resumes the validator in the same way as a successful login.
     */
    private NdaDialogFragment.OnNdaDialogListener onNdaDialogListener = new NdaDialogFragment.OnNdaDialogListener() {
        @Override
        public void onNdaAccepted(String aProjectAlias, boolean afterLogin) {
            restrictionValidator.onRequestCompleted();
        }
    };

    /**
     * Results are matched by command class, not by the stored request ids.
     */
    private BaseServiceHelper.OnServiceResultListener serviceResultListener = new BaseServiceHelper.OnServiceResultListener() {
        @Override
        public void onServiceResult(Request request, int resultCode, Result result) {

            if (request.forCommand(ConcatAndUploadVideoCommand.class)) {
                // Failure clears the id and shows the error but leaves the screen open, so the
                // user can submit again.
                if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                    concatAndUploadVideoRequestId = 0;
                    handleSuccessfulSubmission();
                } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                    Utils.showCommonErrorToast(getActivity(), result.errorMessage);
                    concatAndUploadVideoRequestId = 0;
                }
            } else if (request.forCommand(TranscodeVideoCommand.class)) {
                // On success the preview file is loaded, the video is marked prepared, and its
                // thumbnail is shown until play is tapped.
                if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                    transcodeVideoRequestId = 0;
                    revertUIAfterTranscoding();

                    File previewVideoFile = VideoUtils.getPreviewVideoFile(getActivity(), video);
                    videoView.setVideoPath(previewVideoFile.getAbsolutePath());
                    videoPrepared = true;

                    showVideoThumbnail();
                } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                    transcodeVideoRequestId = 0;
                    revertUIAfterTranscoding();

                    Utils.showCommonErrorToast(getActivity(), result.errorMessage);
                } else if (resultCode == AbstractCommand.RESULT_PROGRESS) {
                    // progress update
                    int progress = result.progress.currentProgress;
                    int max = result.progress.totalProgress;
                    transcodeProgressBar.setSecondaryProgress(progress);
                    transcodeProgressBar.setMax(max);
                } else if (resultCode == AbstractCommand.RESULT_CANCELED) {
                    revertUIAfterTranscoding();
                }
            }
        }

    };

    /**
     * Written in onPause only while the video plays, cleared in onResume, and stored by
     * onSaveInstanceState when not null.
     */
    private Integer playbackPositionToSave = null;

    /**
     * The show is posted because this is reached from a validator callback. The cancel listener
     * links the dialog back to onCancelListener.
     */
    private void showProgressDialog(final int requestId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(requestId,
                        null,
                        getString(R.string.preparing_video_),
                        ProgressDialog.STYLE_HORIZONTAL,
                        true);
                progressDialog.setOnCancelListener(onCancelListener);
                progressDialog.show(getChildFragmentManager(), ProgressDialogFragment.TAG);
            }
        });
    }

    /**
     * RESULT_OK goes to the target fragment before this screen is popped and the success toast is
     * shown.
     */
    private void handleSuccessfulSubmission() {
        closeSubmit();
        getFragmentManager().popBackStack();
        Toast.makeText(getActivity(), R.string.successfully, Toast.LENGTH_LONG).show();
    }

    /**
     * The fragment that shows this screen must have set a target fragment and request code,
     * because getTargetFragment is used here without a check.
     */
    private void closeSubmit() {
        // forward result to the target fragment
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }

    /**
     * The tag must match the one onActivityCreated looks up to reattach onNdaDialogListener after
     * recreation.
     */
    protected void attachNdaDialogFragment() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String tag = "NdaDialogFragment";
                NdaDialogFragment dialog = NdaDialogFragment.getInstance(projectAlias);
                dialog.setOnNdaDialogListener(onNdaDialogListener);
                dialog.show(getChildFragmentManager(), tag);
            }
        });
    }
}
