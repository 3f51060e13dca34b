package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Segment;
import com.soldevik.dao.Video;
import com.soldevik.service.NetworkCommand;
import com.soldevik.video.FFmpeg;
import com.soldevik.video.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders the phase's saved video, or with a segment position only that clip, into its preview
 * file at the given width. Progress is posted in milliseconds of the rendered video.
 */
public class TranscodeVideoCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_PHASE_CODE = "com.soldevik.extra.PARAM_PHASE_CODE";
    public static final String EXTRA_PARAM_SEGMENT_POSITION = "com.soldevik.extra.PARAM_SEGMENT_POSITION";
    public static final String EXTRA_PARAM_WIDTH = "com.soldevik.extra.PARAM_WIDTH";

    private String phaseCode;
    private Integer segmentPosition;
    private int width;

    private FFmpeg.OnTranscodingProgressListener onTranscodingProgressListener = new FFmpeg.OnTranscodingProgressListener() {
        @Override
        public boolean onTranscodingProgressChanged(int currentTime, int totalTime) {
            postProgress(getContext().getString(R.string.preparing_video_), currentTime, totalTime);
            // Returns false once the command is canceled, which stops the transcode.
            return !isCanceled();
        }
    };

    public TranscodeVideoCommand(Context context, Intent intent) {
        super(context, intent);
        phaseCode = intent.getStringExtra(EXTRA_PARAM_PHASE_CODE);
        // Put as an Integer (Serializable) and absent when no segment was given.
        segmentPosition = (Integer) intent.getSerializableExtra(EXTRA_PARAM_SEGMENT_POSITION);
        width = intent.getIntExtra(EXTRA_PARAM_WIDTH, 0);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        Video video = SoldevikApplication.getInstance().getDataManager().findVideo(phaseCode);
        if (segmentPosition != null) {
            video = selectSegment(video, segmentPosition);
        }
        File previewFile = VideoUtils.getPreviewVideoFile(getContext(), video);
        int duration = VideoUtils.getTotalVideoDurationFromDaoSegments(video.getSegments());
        final FFmpeg.OverallProgressHandler progressHandler =
                new FFmpeg.OverallProgressHandler(onTranscodingProgressListener, duration);

        // The preview's name stands for its segments, trims and transitions, so an existing file
        // is this very render and is kept. Previews of earlier edits are removed.
        if (!previewFile.exists()) {
            File[] previews = VideoUtils.getExistingPreviewVideoFiles(getContext());
            if (previews != null) {
                for (File preview : previews) {
                    preview.delete();
                }
            }
            try {
                FFmpeg.getInstance().transcodeVideo(video, previewFile.getAbsolutePath(), width, false,
                        new FFmpeg.OnTranscodingProgressListener() {
                            @Override
                            public boolean onTranscodingProgressChanged(int currentTime, int totalTime) {
                                return progressHandler.postTranscodingProgress(currentTime, totalTime);
                            }
                        });
                checkCanceled();
            } catch (Exception e) {
                previewFile.delete();
                checkCanceled();
                throw new FailedTaskException(getContext().getString(R.string.exporting_video_failed), e);
            }
        }
        progressHandler.addTranscodedDuration(duration);
        progressHandler.postTranscodingProgress(0, duration);
    }

    /**
     * The clip at position with the entry before it, whose transition leads into the clip.
     */
    private static Video selectSegment(Video video, int position) {
        final List<Segment> segments = new ArrayList<>(
                video.getSegments().subList(Math.max(position - 1, 0), position + 1));
        return new Video(video.getId(), video.getCode(), video.getTitle()) {
            @Override
            public List<Segment> getSegments() {
                return segments;
            }
        };
    }
}
