/*
 * Downloads a video from a URL into a local file, parses it into a Segment and adds that segment
 * to the data manager under a phase code and cache revision taken from the launching intent. onRun
 * works out a target file and a temporary file, then calls downloadFile and addFileToVideo in that
 * order while holding a lock on the interned target file name, so commands that resolve to the
 * same name run one at a time. The download lands in the temp file and is then renamed onto the
 * target. Afterwards the temp file is always deleted, and the target is deleted as well if either
 * step threw.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Segment;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.S3EndPoint;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.video.VideoUtils;

import java.io.File;

public class DownloadAndAddAssetCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_URL = "com.soldevik.extra.PARAM_URL";
    public static final String EXTRA_PARAM_PHASE_CODE = "com.soldevik.extra.PARAM_PHASE_CODE";
    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";
    private String url, phaseCode;
    private int revision;

    public DownloadAndAddAssetCommand(Context context, Intent intent) {
        super(context, intent);
        url = intent.getStringExtra(EXTRA_PARAM_URL);
        phaseCode = intent.getStringExtra(EXTRA_PARAM_PHASE_CODE);
        // Falls back to -1 when the intent carries no cache revision extra.
        revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // The same URL is passed with false for the target file and true for the temp file, so
        // both names stay tied to one URL.
        File targetFile = VideoUtils.getBumperVideoFile(getContext(), url, false);
        File tempFile = VideoUtils.getBumperVideoFile(getContext(), url, true);

        synchronized (targetFile.getName().intern()) {
            boolean result = false;
            try {
                downloadFile(targetFile, tempFile);
                addFileToVideo(targetFile);
                result = true;
            } finally {
                tempFile.delete();
                // result stays false if downloadFile or addFileToVideo threw, so a target that was
                // already cached before this run is also removed when parsing or adding it fails.
                if (!result)
                    targetFile.delete();
            }
        }
    }

    private void downloadFile(final File targetFile, File tempFile) throws CanceledTaskException, FailedTaskException {
        //do not download any file twice
        synchronized (targetFile.getName().intern()) {
            //if already downloaded then nothing to do
            if (targetFile.exists()) {
                // A cached file skips the network and moves progress straight to the halfway mark,
                // 50 of 100.
                postProgress(null, 50, 100);
            } else {
                download(tempFile, new AbstractEndPoint.OnProgressListener() {
                    @Override
                    public void onProgressChanged(long soFar, long total) {
                        // Progress is reported in KiB: 3 MiB received of 6 MiB becomes 3072 of
                        // 6144.
                        postProgress(null, (int) (soFar / 1024), (int) (total / 1024));
                    }
                });

                // The temp file is renamed onto the target only after the download returned, so a
                // partial download never sits under the target name; a failed rename fails the
                // task with the cannot-download message.
                if (!tempFile.renameTo(targetFile)) {
                    String errorMessage = getContext().getString(R.string.error_cannot_download_file);
                    throw new FailedTaskException(errorMessage);
                }
            }
        }
    }

    private void download(final File file, final AbstractEndPoint.OnProgressListener onProgressListener) throws FailedTaskException, CanceledTaskException {
        new NetworkRequest<Boolean>() {
            @Override
            protected Boolean invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                // The SoldevikMobileEndPoint argument is unused; the file is fetched through the
                // S3EndPoint singleton, and returning true only satisfies the request's type.
                S3EndPoint.getInstance().download(file, url, onProgressListener);

                return true;
            }
        }.invokeNetworkRequest();
    }

    private void addFileToVideo(File file) throws CanceledTaskException, FailedTaskException {
        // Checks for cancellation between the download and the parse.
        checkCanceled();

        try {
            // Unsupported-format and unsupported-orientation errors from parsing are both turned
            // into a FailedTaskException with a matching localized message, which onRun's finally
            // answers by deleting the target file.
            Segment segment = VideoUtils.parseVideo(file.getAbsolutePath(), null, true);
            SoldevikApplication.getInstance().getDataManager().addSegment(phaseCode, segment, revision);
        } catch (VideoUtils.UnsupportedFormatException e) {
            String errorMessage = getContext().getString((R.string.error_unsupported_format));
            throw new FailedTaskException(errorMessage);
        } catch (VideoUtils.UnsupportedVideoOrientationException e) {
            String errorMessage = getContext().getString(R.string.error_unsupported_video_orientation);
            throw new FailedTaskException(errorMessage);
        }
    }
}
