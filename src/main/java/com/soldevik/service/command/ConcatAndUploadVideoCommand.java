/*
 * Builds one output video from the phase's stored video with FFmpeg, uploads it to S3 and posts it
 * as a submission. The steps run in order: transcode, request an S3 authorization header for the
 * file name, put the file to S3, post the submission, then delete the local video record. Progress
 * goes to one 0–100 scale. Transcoding fills 0–49, uploading fills 50–99, and 100 is posted after
 * the submission. A failure message is saved in ResultKeeper before being rethrown, and the output
 * file is deleted on every path.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Video;
import com.soldevik.model.S3AuthorizationHeader;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.S3EndPoint;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.ResultKeeper;
import com.soldevik.video.FFmpeg;
import com.soldevik.video.VideoUtils;

import java.io.File;
import java.util.HashMap;

public class ConcatAndUploadVideoCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_PHASE_CODE = "com.soldevik.extra.PARAM_PHASE_CODE";

    private String phaseCode;
    /**
     * Maps transcoding time onto 0–49 with integer math; for example, currentTime 30 of totalTime
     * 60 gives 49*30/60 = 24. It returns false to FFmpeg once the command is canceled.
     */
    private FFmpeg.OnTranscodingProgressListener onTranscodingProgressListener = new FFmpeg.OnTranscodingProgressListener() {

        // Starting at -1 lets the first callback (progress 0) post, after which a post happens
        // only when the integer percentage rises.
        public int previousProgress = -1;

        @Override
        public boolean onTranscodingProgressChanged(int currentTime, int totalTime) {
            int progress = 49 * currentTime / totalTime;
            if (previousProgress < progress) {
                postProgress(getContext().getString(R.string.preparing_video_), progress, 100);
                previousProgress = progress;
            }
            return !isCanceled();
        }
    };

    private AbstractEndPoint.OnProgressListener uploadingProgressListener = new AbstractEndPoint.OnProgressListener() {

        private int previousProgress = -1;

        @Override
        public void onProgressChanged(long current, long total) {
            // Maps uploaded bytes onto 50–99; for example, 512 of 1024 gives 50 + 49*512/1024 =
            // 74. The product is computed in long before the cast to int.
            int progress = 50 + (int) (49 * current / total);
            if (previousProgress < progress) {
                postProgress(getContext().getString(R.string.uploading_), progress, 100);
                previousProgress = progress;
            }
        }
    };

    public ConcatAndUploadVideoCommand(Context context, Intent intent) {
        super(context, intent);
        this.phaseCode = intent.getStringExtra(EXTRA_PARAM_PHASE_CODE);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        AuthManager authHelper = AuthManager.getInstance();
        String alias = authHelper.getAlias();
        // The output file's location is derived from the current user's alias.
        File outputVideo = VideoUtils.getOutputVideoFile(this.getContext(), alias);
        ResultKeeper resultKeeper = ResultKeeper.getInstance();
        // Cleared first so that a message from an earlier failed run does not outlive this
        // attempt.
        resultKeeper.resetSubmissionErrorMessage();
        try {
            DataManager manager = SoldevikApplication.getInstance().getDataManager();
            Video video = manager.findVideo(phaseCode);
            concatVideo(video, outputVideo);
            // Forces the bar to the end of the transcoding range, whatever value the listener last
            // reached.
            postProgress(getContext().getString(R.string.preparing_video_), 49, 100);
            S3AuthorizationHeader authorizationHeader = getAuthorizationHeader(outputVideo);
            postProgress(getContext().getString(R.string.uploading_), 50, 100);
            putVideoToS3(outputVideo, authorizationHeader);
            postProgress(getContext().getString(R.string.uploading_), 99, 100);
            postSubmission(video.getTitle(), outputVideo);
            postProgress(getContext().getString(R.string.uploading_), 100, 100);
            // Reached only after every step succeeded, so a failure or cancel keeps the stored
            // video for another try.
            manager.deleteVideo(phaseCode);
        } catch (FailedTaskException e) {
            String message = e.getMessage();
            resultKeeper.saveSubmissionErrorMessage(message);
            throw e;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            outputVideo.delete();
        }

    }

    /**
     * Transcodes into outputVideo's absolute path with the shared progress listener, and turns any
     * exception into one of the two task exceptions, keeping the cause on a failure.
     */
    private void concatVideo(Video video, File outputVideo)
        throws FailedTaskException, CanceledTaskException {
        try {
            FFmpeg.getInstance().transcodeVideo(video, outputVideo.getAbsolutePath(), null,
                                                true, onTranscodingProgressListener);
        } catch (Exception e) {
            // An exception that happens after cancellation is reported as a cancel, not as an
            // export failure.
            if (isCanceled()) {
                throw new CanceledTaskException();
            } else {
                throw new FailedTaskException(getContext().getString(R.string.exporting_video_failed), e);
            }
        }
    }

    private S3AuthorizationHeader getAuthorizationHeader(final File videoFile)
        throws CanceledTaskException, FailedTaskException {
        return new NetworkRequest<S3AuthorizationHeader>() {
            @Override
            protected S3AuthorizationHeader invoke(SoldevikMobileEndPoint endPoint)
                throws CommunicationException, ErrorResponseException,
                AuthenticationException, CanceledTaskException {
                // A cancel that arrives between transcoding and upload stops the run here, before
                // the header is requested.
                checkCanceled();
                // The header is requested for the bare file name, and postSubmission later sends
                // the same name.
                return endPoint.getS3AuthorizationHeader(videoFile.getName());
            }
        }.invokeNetworkRequest();
    }

    private void putVideoToS3(final File videoFile, final S3AuthorizationHeader authHeader)
        throws CanceledTaskException, FailedTaskException {
        new NetworkRequest<Void>() {
            @Override
            protected Void invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException,
                ErrorResponseException, CanceledTaskException, AuthenticationException {
                // The upload goes through the S3EndPoint singleton rather than the endPoint
                // argument; its listener drives the 50–99 range.
                S3EndPoint.getInstance()
                    .putFileToS3(videoFile, authHeader, uploadingProgressListener);
                return null;
            }
        }.invokeNetworkRequest();
    }

    private void postSubmission(final String title, final File videoFile)
        throws CanceledTaskException, FailedTaskException {
        new NetworkRequest<Void>() {
            @Override
            protected Void invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException,
                ErrorResponseException, CanceledTaskException, AuthenticationException {
                // Only the phase code, title and uploaded file name are filled in; the other
                // arguments are null or an empty map.
                endPoint.postSubmission(phaseCode, null, title, null, videoFile.getName(), null,
                                        new HashMap<>());
                return null;
            }

        }.invokeNetworkRequest();
    }
}
