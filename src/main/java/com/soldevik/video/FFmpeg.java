/*
 * Wraps a native FFmpeg JNI library behind a lazily initialized object that serves thumbnails,
 * metadata reads, multi-clip transcoding with transitions, frame rotation and frame-by-frame
 * playback. getInstance loads the shared libraries on its first successful call, and the other
 * methods then call native functions. Each group of native calls is serialized on its own static
 * lock, because the native side keeps state between calls, such as a file opened by
 * nativeOpenVideoFile until nativeReleaseVideoFile. transcodeVideo fills a native transcode array
 * from a Video's segments, transcodes it into a temporary file and copies that to the output. Its
 * finally block logs failures as JSON, releases the clips and deletes the temporary file.
 */
package com.soldevik.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;
import com.soldevik.dao.Segment;
import com.soldevik.dao.Video;
import com.soldevik.model.TranscodingErrorData;
import com.soldevik.type.TransitionType;
import com.soldevik.util.LogEventHelper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FFmpeg {
    private static final String TAG = FFmpeg.class.getSimpleName();

    /**
     * Default bounding box used by transcodeVideo when no target width is given;
     * findTargetResolution scales larger sources down to fit inside it.
     */
    public static final int VIDEO_WIDTH_LIMIT = 1920;
    public static final int VIDEO_HEIGHT_LIMIT = 1080;
    private static final int DEFAULT_TARGET_FRAME_RATE = 30;

    public static final int EXPECTED_VIDEO_MODULE_VERSION_CODE = 3;

    /**
     * Keys passed to nativeExtractMetadata; getMetadata parses the string returned for each one as
     * an int.
     */
    private static final String METADATA_KEY_WIDTH = "width";
    private static final String METADATA_KEY_HEIGHT = "height";
    private static final String METADATA_KEY_ROTATE = "rotate";
    private static final String METADATA_KEY_DURATION = "duration";

    /**
     * Each lock covers one kind of native operation, so a thumbnail, a metadata read, a transcode
     * and playback calls can overlap with each other, but two calls of the same kind cannot.
     */
    private static final Object THUMBNAIL_LOCK = new Object();
    private static final Object METADATA_LOCK = new Object();
    private static final Object TRANSCODE_CONCAT_LOCK = new Object();
    private static final Object PLAYBACK_LOCK = new Object();

    /**
     * Created eagerly; initialized turns true only after initialize succeeds, so a failed library
     * load is attempted again on the next getInstance call.
     */
    private static FFmpeg instance = new FFmpeg();
    private static boolean initialized = false;

    public static class Resolution {
        public int width;
        public int height;
    }

    /**
     * Filled by getMetadata from the four metadata keys, each value taken as the native function
     * returned it.
     */
    public static class FileMetadata extends Resolution {
        public int duration;
        public int rotate;
    }

    /**
     * Receives the current and total time reported during transcoding; its boolean result is
     * handed back to the caller of postTranscodingProgress.
     */
    public interface OnTranscodingProgressListener {
        public boolean onTranscodingProgressChanged(int currentTime, int totalTime);
    }

    public interface TranscodingProgressHandler {
        boolean postTranscodingProgress(int currentTime, int totalTime);
    }

    /**
     * Keeps the last reported values so transcodeVideo can log lastCurrentTime, how far
     * transcoding got, when it fails.
     */
    private static class ProgressHandler implements TranscodingProgressHandler {
        private final OnTranscodingProgressListener onTranscodingProgressListener;
        private int lastCurrentTime;
        private int lastTotalTime;

        public ProgressHandler(final OnTranscodingProgressListener onTranscodingProgressListener) {
            this.onTranscodingProgressListener = onTranscodingProgressListener;
        }

        @Override
        /** Called from native code */
        public boolean postTranscodingProgress(int currentTime, int totalTime) {
            lastCurrentTime = currentTime;
            lastTotalTime = totalTime;
            // With no listener, true is returned to the native caller.
            return onTranscodingProgressListener != null
                    ? onTranscodingProgressListener.onTranscodingProgressChanged(currentTime, totalTime) : true;
        }
    }

    /**
     * Reports progress across several transcodes as one total: the caller adds each finished
     * part's duration, and later reports are offset by that sum. Example: totalDuration 60000,
     * 20000 already added, a native report of 5000 reaches the listener as 25000 of 60000.
     */
    public static class OverallProgressHandler implements TranscodingProgressHandler {

        private final OnTranscodingProgressListener onTranscodingProgressListener;
        private final int totalDuration;
        private int transcodedDuration = 0;

        public OverallProgressHandler(final OnTranscodingProgressListener onTranscodingProgressListener, final int totalDuration) {
            this.onTranscodingProgressListener = onTranscodingProgressListener;
            this.totalDuration = totalDuration;
        }

        /**
         * Must be called after each part finishes; otherwise later reports restart from the
         * earlier offset.
         */
        public void addTranscodedDuration(int tDuration) {
            this.transcodedDuration += tDuration;
        }

        @Override
        public boolean postTranscodingProgress(int currentTime, int totalTime) {
            return onTranscodingProgressListener != null
                    ? onTranscodingProgressListener.onTranscodingProgressChanged(transcodedDuration + currentTime, totalDuration) : true;
        }
    }

    /**
     * Synchronized on the class so concurrent first calls cannot load the libraries twice; it
     * throws a bare Exception whenever loading has not yet succeeded.
     */
    public static synchronized FFmpeg getInstance() throws Exception {
        if (instance == null) {
            instance = new FFmpeg();
        }
        if (!initialized) {
            initialized = initialize();
        }
        if (!initialized) {
            throw new Exception();
        }
        return instance;
    }

    private FFmpeg() {
    }

    @SuppressLint("SdCardPath")
    private static boolean initialize() {
        try {
            final String[] libs = new String[] { "avutil", "swresample", "avcodec", "avformat", "swscale", "postproc", "avfilter", "avdevice" };
            for(final String library : libs) {
                final String libraryFullPath = "/data/data/com.soldevik.video/lib/lib" + library + ".so";
                final String message = "Loading library: " + libraryFullPath;
                try {
                    // System.load needs an absolute path, unlike System.loadLibrary below, which
                    // searches the app's own library path by short name.
                    System.load(libraryFullPath);
                } catch (final UnsatisfiedLinkError e) {
                    String errorMessage = "loading " + libraryFullPath + " failed";
                    // postproc is optional, any other library is required
                    if (!libraryFullPath.contains("postproc")) {
                        // Rethrown to the outer catch, which turns the failure into a false
                        // result.
                        throw e;
                    }
                }
            }

            // Loaded last, after the FFmpeg libraries above are already in the process.
            System.loadLibrary("ffmpeg_jni");
        } catch (final UnsatisfiedLinkError e) {
            return false;
        }

        return true;
    }

    /**
     * Returns the native result code, where 0 means success; on any other code the output file is
     * deleted before returning.
     */
    public int makeThumbnail(final String videoFilename,
                             final String thumbnailFilename,
                             int width,
                             long timeInterval,
                             int rotate) {
        // Holds the lock for the whole native call and its cleanup, so only one thumbnail is
        // produced at a time.
        synchronized (THUMBNAIL_LOCK) {
            int res = 0;
            boolean captureSTDERR = false;
            try {
                // If the native call throws, res stays 0 and the finally block leaves the output
                // file in place.
                res = nativeMakeThumbnail(videoFilename, thumbnailFilename, width, timeInterval, rotate);
            } finally {
                String stderr = null;
                if (res != 0) {
                    // delete the possibly corrupt thumbnail file
                    new File(thumbnailFilename).delete();
                    String message = "nativeMakeThumbnail returned " + res;
                }
                if (captureSTDERR) {
                    stderr = getErrorOutput();
                }
                String message = "stderr " + stderr;
            }
            return res;
        }
    }

    /**
     * Returns null when the file cannot be opened or any of the four values fails to parse as an
     * int; parseInt throws NumberFormatException for both null and non-numeric text, and the catch
     * handles both.
     */
    public FileMetadata getMetadata(final String filePath) {
        synchronized (METADATA_LOCK) {
            try {
                // Opens the file on the native side; the nativeExtractMetadata calls that follow
                // read from that opened file, which is why the whole sequence runs under
                // METADATA_LOCK.
                if (nativeOpenVideoFile(filePath) != 0) {
                    return null;
                }

                FileMetadata metadata = new FileMetadata();
                String tmp;

                tmp = nativeExtractMetadata(METADATA_KEY_WIDTH);
                metadata.width = Integer.parseInt(tmp);

                tmp = nativeExtractMetadata(METADATA_KEY_HEIGHT);
                metadata.height = Integer.parseInt(tmp);

                tmp = nativeExtractMetadata(METADATA_KEY_ROTATE);
                metadata.rotate = Integer.parseInt(tmp);

                tmp = nativeExtractMetadata(METADATA_KEY_DURATION);
                metadata.duration = Integer.parseInt(tmp);

                return metadata;
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on every path, including the early return after a failed open, so the
                // native side is always asked to release.
                nativeReleaseVideoFile();
            }
        }
    }

    /**
     * Transcode and concatenate multiple videos
     * @param video                         The video to transcode
     * @param outFilename                   The file path where the transcoded output video should be stored
     * @param targetWidth                   Desired video width for the transcoded file, null for default scaling (resolutions larger than 1080p would be scaled down to 1080p)
     * @param useHighQuality                Transcode in high quality mode
     * @param progressHandler               Listener to get notified of the transcoding progress
     */
    public synchronized void transcodeVideo(Video video, String outFilename, Integer targetWidth, boolean useHighQuality, OnTranscodingProgressListener progressHandler)
            throws IOException {
        // The method holds both the instance monitor and TRANSCODE_CONCAT_LOCK, so only one
        // transcode runs at a time.
        synchronized (TRANSCODE_CONCAT_LOCK) {
            String stderr = null;
            boolean captureSTDERR = false;
            int res = 0;

            // stderr is read back only when redirection started, which is signalled by a return
            // value of 0.
            captureSTDERR = (nativeStartRedirectSTDERR() == 0);

            ProgressHandler transcodingProgressHandler = new ProgressHandler(progressHandler);

            // outFilename must contain a '.', or substring gets -1 and throws before the try block
            // starts. Example: "/v/out.mp4" gives the temporary file "/v/out_tmp.mp4".
            int extensionStartIndex = outFilename.lastIndexOf('.');
            String tmpFilenameFormat = "%s_tmp.mp4";
            // Transcoded clips accumulate here until they are concatenated and saved to the outFilename
            String tmpFilename = String.format(tmpFilenameFormat, outFilename.substring(0, extensionStartIndex));
            List<Segment> segments = video.getSegments();
            // A null targetWidth fits the video inside 1920x1080; a given width bounds only the
            // width, since Integer.MAX_VALUE never limits the height.
            Resolution targetResolution = targetWidth == null ?
                    FFmpeg.findTargetResolution(video, VIDEO_WIDTH_LIMIT, VIDEO_HEIGHT_LIMIT) :
                    FFmpeg.findTargetResolution(video, targetWidth, Integer.MAX_VALUE);

            String inTransitionTypeForNextClip = null;
            int inTransitionDurationForNextClip = 0;
            // Walk through all the segments to:
            // 1. Populate the transcode array with the segments
            // 2. Prepare the transitions for each segment
            try {
                // Sized one less than the segment count because the first segment is never added;
                // segment i goes into slot i - 1, so three segments fill slots 0 and 1 with
                // segments 1 and 2.
                nativeInitTranscodeArray(segments.size() - 1);
                for (int i = 0; i < segments.size(); i++) {
                    Segment segment = segments.get(i);
                    TransitionType segmentTransitionType = TransitionType.findByValue(segment.getTransitionType());

                    // Do not add the first clip to the transcode array, as it does not have a transition-in specified
                    if (i > 0) { // Handle the second and further clips
                        // Each added clip gets the previous segment's out transition as its in
                        // transition, plus its own out transition. A FADE duration is halved on
                        // both sides; a 1000 FADE becomes 500 out here and 500 in on the next
                        // clip.
                        res = nativeAddClipToTranscodeArray(i - 1,
                                segment.getFilename(),
                                segment.getStartTimeMillis(),
                                segment.getEndTimeMillis(),
                                segment.getTotalDuration(),
                                segment.getRotate(),
                                segment.getMute(),
                                inTransitionTypeForNextClip,
                                inTransitionDurationForNextClip,
                                segment.getTransitionType(),
                                segmentTransitionType == TransitionType.FADE ? segment.getTransitionDuration() / 2 : segment.getTransitionDuration());
                        if (res != 0) {
                            throw new IOException("Error occurred on adding clip to transcode array");
                        }
                    }
                    // Set the out transition type and duration as transition in-type and duration for the next clip
                    inTransitionTypeForNextClip = segment.getTransitionType();
                    // Carried into the next iteration so the following clip starts with this
                    // segment's out transition.
                    inTransitionDurationForNextClip = segmentTransitionType == TransitionType.FADE ? segment.getTransitionDuration() / 2 : segment.getTransitionDuration();
                }

                // Renders every queued clip into the temporary file at 30 fps and the computed
                // size, reporting progress through transcodingProgressHandler.
                res = nativeTranscode(tmpFilename, DEFAULT_TARGET_FRAME_RATE, targetResolution.width, targetResolution.height, useHighQuality, transcodingProgressHandler);
                if (res != 0) {
                    throw new IOException("Error occurred on transcoding video " + tmpFilename);
                }

                // Called with a one-entry source list, so it only copies the transcoded temporary
                // file to outFilename.
                res = nativeConcatCopy(new String[] { tmpFilename }, outFilename);
                if (res != 0) {
                    throw new IOException("Error occurred on concatting video " + outFilename);
                }
            } finally {
                // Draining stderr here also stops the redirection started above, whether or not a
                // step failed.
                if (captureSTDERR) {
                    stderr = getErrorOutput();
                }
                String message = "stderr " + stderr;
                // Logged only when a native step returned a nonzero code; res then holds the code
                // of the step that failed, and Java exceptions that leave res at 0 are not logged.
                if (res != 0) {
                    logTranscodingError(video, targetResolution, VideoUtils.getTotalVideoDurationFromDaoSegments(video.getSegments()),
                            useHighQuality, res, transcodingProgressHandler.lastCurrentTime, stderr);
                }
                // Remove the temp file
                new File(tmpFilename).delete();

                inTransitionTypeForNextClip = null;
                // Mirrors the add loop, with the same slot indices and the same chain of in and
                // out transition types, and flags the final segment with last set to true.
                for (int i = 0; i < segments.size(); i++) {
                    Segment segment = segments.get(i);
                    if (i > 0) {
                        nativeReleaseClips(i - 1,
                                segment.getFilename(),
                                inTransitionTypeForNextClip,
                                segment.getTransitionType(),
                                i == (segments.size() - 1));
                    }
                    // Set the out transition type as transition in-type for the next clip
                    inTransitionTypeForNextClip = segment.getTransitionType();
                }
            }
        }
    }

    /**
     * Stops the redirection, then drains buffered lines until the native side returns null. Lines
     * are joined with no separator, and it should only follow a successful
     * nativeStartRedirectSTDERR.
     */
    private String getErrorOutput() {
        nativeStopRedirectSTDERR();
        StringBuilder stderr = new StringBuilder();
        while (true) {
            String line = nativeGetSTDERRString();
            if (line == null) {
                break;
            }
            stderr.append(line);
        }
        return stderr.toString();
    }

    /**
     * Collects the job's settings, the native error text and captured stderr into
     * TranscodingErrorData, then passes it to LogEventHelper as JSON.
     */
    private void logTranscodingError(Video video,
                                        Resolution targetResolution,
                                        int targetDuration,
                                        boolean useHighQuality,
                                        int errorCode,
                                        int lastTranscodedDuration,
                                        String stderr) {
        TranscodingErrorData errorData = new TranscodingErrorData();
        errorData.metaInfo = prepareMetaInfo(video);
        errorData.targetResolution = targetResolution.width + "x" + targetResolution.height;
        errorData.targetDuration = targetDuration;
        errorData.targetQuality = useHighQuality ? "high" : "low";

        // The alias stays unset when no project matches the video's code.
        Project project = SoldevikApplication.getInstance().getDataManager().findProjectByPhaseCode(video.getCode());
        if (project != null) {
            errorData.targetProjectAlias = project.getAlias();
        }
        errorData.targetPhaseCode = video.getCode();
        errorData.errorCode = errorCode;
        errorData.errorMessage = nativeGetLastTranscodingErrorMessage(errorCode);
        errorData.transcodedDuration = lastTranscodedDuration;
        errorData.stderr = stderr;

        // UPPER_CAMEL_CASE writes Java field names with a capital first letter, so
        // targetResolution appears as "TargetResolution" in the JSON.
        String errorDataJson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().toJson(errorData);
        LogEventHelper.logTranscodingError(errorDataJson);
    }

    /**
     * Builds an ordered map for error logs. Keys are "<n>_clip" and "<n>_transition" with one
     * shared counter, so entries keep the segment order. A clip row is added only for segments
     * with a filename; a transition row is added for every segment.
     */
    private static Map<String, String> prepareMetaInfo(Video video) {
        Map<String, String> metaInfo = new LinkedHashMap<>();
        int metaInfoIndex = 0;
        List<Segment> segments = video.getSegments();
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            if (!TextUtils.isEmpty(segment.getFilename())) {
                StringBuilder row = new StringBuilder();
                // Example row: "a.mp4 1920x1080 0/5000/10000 rotate:90 mute", giving name, size,
                // start/end/total times and optional flags, trimmed of the trailing space.
                row.append(new File(segment.getFilename()).getName()).append(" ");
                row.append(segment.getVideoWidth()).append("x").append(segment.getVideoHeight()).append(" ");
                row.append(segment.getStartTimeMillis()).append("/").append(segment.getEndTimeMillis()).append("/").append(segment.getTotalDuration()).append(" ");
                if (segment.getRotate() != 0) {
                    row.append("rotate:").append(segment.getRotate()).append(" ");
                }
                if (segment.getBumper()) {
                    row.append("bumper").append(" ");
                }
                if (segment.getMute()) {
                    row.append("mute").append(" ");
                }
                metaInfo.put(metaInfoIndex++ + "_clip", row.toString().trim());
            }

            TransitionType transitionType = TransitionType.findByValue(segment.getTransitionType());
            int transitionDuration = segment.getTransitionDuration();
            // Here a FADE duration is halved only for the first and last segments; other segments
            // report their full transition duration.
            if (i == 0 || i == segments.size() - 1) {
                if (transitionType == TransitionType.FADE) {
                    transitionDuration /= 2;
                }
            }

            StringBuilder row = new StringBuilder();
            row.append(transitionType.name()).append(" ").append(transitionDuration);
            metaInfo.put(metaInfoIndex++ + "_transition", row.toString());
        }
        return metaInfo;
    }

    /**
     * Picks the source size from the largest non-bumper segment and falls back to the largest
     * bumper only when no other segment set a size. It then scales both sides by one factor so the
     * result fits within the limits, and never upscales.
     */
    public static Resolution findTargetResolution(Video video, int widthLimit, int heightLimit) {
        int videoWidth = 0;
        int videoHeight = 0;
        // Bumper
        int bumperWidth = 0;
        int bumperHeight = 0;
        for (Segment segment : video.getSegments()) {
            if (segment.getBumper()) {
                // A segment replaces the current best only if both its width and height are
                // strictly larger, so 1080x1920 seen after 1920x1080 does not replace it.
                if (bumperWidth < segment.getVideoWidth() && bumperHeight < segment.getVideoHeight()) {
                    bumperWidth = segment.getVideoWidth();
                    bumperHeight = segment.getVideoHeight();
                }
            } else {
                if (videoWidth < segment.getVideoWidth() && videoHeight < segment.getVideoHeight()) {
                    videoWidth = segment.getVideoWidth();
                    videoHeight = segment.getVideoHeight();
                }
            }
        }
        if (videoWidth == 0 && videoHeight == 0) {
            videoWidth = bumperWidth;
            videoHeight = bumperHeight;
        }

        Resolution targetResolution = new Resolution();

        // k stays 1 when the source already fits; otherwise the tighter of the two ratios wins,
        // keeping the aspect ratio.
        float k = 1f;
        if (widthLimit < videoWidth) {
            k = widthLimit / (float) videoWidth;
        }

        if (heightLimit < videoHeight) {
            k = Math.min(k, heightLimit / (float) videoHeight);
        }

        // The cast truncates. Example: 1920x1080 with a width limit of 960 gives k = 0.5 and
        // 960x540; 3840x2160 with the default limits gives 1920x1080.
        targetResolution.width = (int) (videoWidth * k);
        targetResolution.height = (int) (videoHeight * k);

        return targetResolution;
    }

    /**
     * The rotation wrappers pass straight through to native code without any lock, so callers
     * supply the buffers and strides and handle concurrency themselves.
     */
    public int rotateFrame180(byte[] data, byte[] workbuf, int pixelStrideY, int rowStrideY) {
        return nativeRotateFrame180(data, workbuf, pixelStrideY, rowStrideY);
    }

    public int rotateFrame90(byte[] data, byte[] workbuf, int pixelStrideY, int rowStrideY) {
        return nativeRotateFrame90(data, workbuf, pixelStrideY, rowStrideY);
    }

    public int rotateFrame270(byte[] data, byte[] workbuf, int pixelStrideY, int rowStrideY) {
        return nativeRotateFrame270(data, workbuf, pixelStrideY, rowStrideY);
    }

    /**
     * Playback runs as openVideo, then repeated getVideoFrame calls, then closeVideo with the same
     * bitmap. Each call takes PLAYBACK_LOCK on its own, so the lock is not held across the whole
     * sequence.
     */
    public int openVideo(final String filename, final Bitmap bitmap, final int width,
                         final int height, int rotate, int clipIn, int clipOut, int totalDuration) {
        synchronized (PLAYBACK_LOCK) {
            return nativeOpenVideo(filename, bitmap, width, height, rotate, clipIn, clipOut, totalDuration);
        }
    }

    public int getVideoFrame() {
        synchronized (PLAYBACK_LOCK) {
            return nativeGetVideoFrame();
        }
    }

    public int closeVideo(final Bitmap bitmap) {
        synchronized (PLAYBACK_LOCK) {
            return nativeCloseVideo(bitmap);
        }
    }

    /**
     * Native entry points; the return codes and strings come from the JNI library loaded in
     * initialize.
     */
    private native int nativeOpenVideo(final String filename,
                                       final Bitmap bitmap,
                                       final int videoWidth,
                                       final int videoHeight,
                                       int rotate,
                                       int clipInTime,
                                       int clipOutTime,
                                       int totalDuration);
    private native int nativeGetVideoFrame();
    private native int nativeCloseVideo(final Bitmap bitmap);
    private native int nativeRotateFrame180(byte[] data, byte[] workbuf, int pixelStrideY, int rowStrideY);
    private native int nativeRotateFrame90(byte[] data, byte[] workbuf, int pixelStrideY, int rowStrideY);
    private native int nativeRotateFrame270(byte[] data, byte[] workbuf, int pixelStrideY, int rowStrideY);

    private native int nativeOpenVideoFile(final String filename);
    private native String nativeExtractMetadata(final String key);
    private native int nativeReleaseVideoFile();

    private native int nativeMakeThumbnail(String filename, String outfile, int width, long timeInterval, int rotate);

    /**
     * Expects the number of slots that nativeAddClipToTranscodeArray will fill, which is one less
     * than the segment count in transcodeVideo.
     */
    private native int nativeInitTranscodeArray(int clipCount);
    private native int nativeAddClipToTranscodeArray(int clipIndex,
                                                     String filename,
                                                     long clipInTime,
                                                     long clipOutTime,
                                                     long totalDuration,
                                                     int rotate,
                                                     boolean mute,
                                                     String inTransitionType,
                                                     long inTransitionDuration,
                                                     String outTransitionType,
                                                     long outTransitionDuration);
    private native int nativeReleaseClips(int index,
                                          String filename,
                                          String inTransitionType,
                                          String outTransitionType,
                                          boolean last);
    /**
     * Receives the progress handler and reports through postTranscodingProgress during the
     * transcode.
     */
    private native int nativeTranscode(String outFilename, int frameRate, int width, int height, boolean highQuality,
                                       TranscodingProgressHandler progressHandler);
    @Deprecated
    private native int nativeConcatCopy(String[] videoSourcePaths, String videoOutputPath);

    private native int nativeStartRedirectSTDERR();
    private native int nativeStopRedirectSTDERR();
    private native String nativeGetLastTranscodingErrorMessage(int errorCode);
    private native String nativeGetSTDERRString();
}
