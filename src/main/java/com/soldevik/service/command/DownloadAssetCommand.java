/*
 * Downloads an asset from the URL held in the client data's stringValue into a local asset file,
 * always fetching it again instead of reusing an existing copy. onRun locks on the interned target
 * file name so downloads of the same name run one at a time, downloads into a temporary file and
 * renames it onto the target. The temp file is deleted afterwards, and on failure the target is
 * deleted too, so a failed run leaves no asset file behind.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.R;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.S3EndPoint;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.command.data.CommonData;
import com.soldevik.util.SoldevikHelper;

import java.io.File;

public class DownloadAssetCommand extends NetworkCommand<CommonData> {

    private String url;

    public DownloadAssetCommand(Context context, Intent intent) {
        super(context, intent);
        // The URL comes from CommonData.stringValue rather than from an intent extra.
        url = getClientData().stringValue;
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        File targetFile = SoldevikHelper.getAssetFile(url, false);
        File tempFile = SoldevikHelper.getAssetFile(url, true);

        synchronized (targetFile.getName().intern()) {
            boolean result = false;
            try {
                downloadFile(targetFile, tempFile);
                result = true;
            } finally {
                tempFile.delete();
                if (!result) {
                    targetFile.delete();
                }
            }
        }
    }

    private void downloadFile(File targetFile, File tempFile) throws CanceledTaskException, FailedTaskException {
        //do not download the same file concurrently
        synchronized (targetFile.getName().intern()) {
            //replace any previously downloaded file
            if (targetFile.exists()) {
                targetFile.delete();
            }

            // Progress is posted in KiB, for example 1536 of 3072 halfway through a 3 MiB file.
            download(tempFile, new AbstractEndPoint.OnProgressListener() {
                @Override
                public void onProgressChanged(long soFar, long total) {
                    postProgress(null, (int) (soFar / 1024), (int) (total / 1024));
                }
            });

            // By this point the old target has already been deleted, so a failed rename leaves no
            // asset and fails the task with the cannot-download message.
            if (!tempFile.renameTo(targetFile)) {
                String errorMessage = getContext().getString(R.string.error_cannot_download_file);
                throw new FailedTaskException(errorMessage);
            }
        }
    }

    private void download(final File file, final AbstractEndPoint.OnProgressListener onProgressListener) throws FailedTaskException, CanceledTaskException {
        new NetworkRequest<Boolean>() {
            @Override
            protected Boolean invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                // The endpoint argument is unused; the fetch goes through the S3EndPoint
                // singleton.
                S3EndPoint.getInstance().download(file, url, onProgressListener);

                return true;
            }
        }.invokeNetworkRequest();
    }
}
