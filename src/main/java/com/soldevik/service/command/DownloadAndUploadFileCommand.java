/*
 * Uploads one file to S3 from one of three sources named in the client data: a local content Uri,
 * a Dropbox URL or a Google Drive file. onRun clears the stored result filename and picks the
 * first non-null source. Each upload path builds a timestamped filename, fetches an S3
 * authorization header for that exact name, uploads, stores the returned URL in the client data
 * and keeps the name in generatedFilename. The command then asks the backend to make that name
 * public and publishes the uploaded URL through ResultKeeper. The Drive path downloads before it
 * uploads, and downloadTotal, shared by the two progress listeners, splits one progress bar
 * between the two phases.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.soldevik.R;
import com.soldevik.model.S3AuthorizationHeader;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.network.core.Request;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.S3EndPoint;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.ResultKeeper;
import com.soldevik.util.SoldevikHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DownloadAndUploadFileCommand extends NetworkCommand<DownloadAndUploadFileCommand.Data> {

    /**
     * Timestamped name used for both the authorization header and the upload; makeUploadFilePublic
     * reads it after the chosen upload path has set it.
     */
    private String generatedFilename;
    /**
     * Stays -1 unless the Drive download listener reports a size; once positive, upload progress
     * is mapped onto the second half of the bar.
     */
    private long downloadTotal = -1;

    private static final String TAG = DownloadAndUploadFileCommand.class.getSimpleName();

    public DownloadAndUploadFileCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // Cleared first so that a run which throws leaves no filename from an earlier run in
        // ResultKeeper.
        ResultKeeper.getInstance().setFilename(null);

        postProgress(getContext().getString(R.string.uploading_), 0, 100);

        // Sources are checked in this order and only the first non-null one is uploaded; with none
        // set nothing is uploaded, generatedFilename stays null and a null URL is published.
        if (getClientData().localFileUri != null) {
            uploadLocalFile();
        } else if (getClientData().dropboxFileUrl != null) {
            uploadDropboxFile();
        } else if (getClientData().googleDriveId != null) {
            uploadGoogleDriveFile();
        }

        // Runs after the upload because it needs the generated name; its failures are ignored, see
        // makeUploadFilePublic.
        makeUploadFilePublic(generatedFilename);

        ResultKeeper.getInstance().setFilename(getClientData().uploadedFileUrl);
    }

    private void uploadLocalFile() throws FailedTaskException, CanceledTaskException {
        try {
            Uri uri = getClientData().localFileUri;
            String filename = getFilenameFromUri(uri);

            // A name without an extension gets .pdf appended, so report becomes report.pdf before
            // the timestamp is added.
            if (TextUtils.isEmpty(SoldevikHelper.extractExtension(filename))) {
                filename += ".pdf";
            }

            filename = SoldevikHelper.generateFilenameWithTime(filename);

            // The header is requested for the final timestamped name, which is the same name later
            // passed to the upload.
            final S3AuthorizationHeader authorizationHeader = getAuthorizationHeader(filename);

            final InputStream inputStream = getContext().getContentResolver().openInputStream(getClientData().localFileUri);
            // Comes from the provider's SIZE column and is 0 when the provider returns no row.
            // Progress and the upload's length use this value; only without it does the length
            // fall back to the stream's available bytes.
            final long totalSize = getFileSizeFromUri(uri);
            Request.SourceData uploadData = new Request.SourceData() {
                @Override
                public InputStream getInputStream() throws IOException {
                    // Every call returns the same already opened stream rather than reopening the
                    // Uri.
                    return inputStream;
                }

                @Override
                public long getContentLength() throws IOException {
                    return totalSize > 0 ? totalSize : inputStream.available();
                }
            };
            getClientData().uploadedFileUrl = putLocalFileToS3(filename, uploadData, authorizationHeader, totalSize);
            generatedFilename = filename;
        } catch (FileNotFoundException e) {
            // A Uri that the content resolver cannot open fails the task with the no_connection
            // message.
            throw new FailedTaskException(getContext().getString(R.string.no_connection), e);
        }
    }

    private void uploadDropboxFile() throws FailedTaskException, CanceledTaskException {
        // The Dropbox URL is handed to S3EndPoint as is, through the putFileToS3 overload that
        // takes a URL string instead of source data.
        String filename = SoldevikHelper.generateFilenameWithTime(getClientData().dropboxFilename);
        final S3AuthorizationHeader authorizationHeader = getAuthorizationHeader(filename);
        getClientData().uploadedFileUrl = putFileToS3(filename, getClientData().dropboxFileUrl, authorizationHeader);
        generatedFilename = filename;
    }

    private void uploadGoogleDriveFile() throws FailedTaskException, CanceledTaskException {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .build();

        try {
            // blockingConnect waits on the calling thread, so this path must run off the main
            // thread.
            ConnectionResult connectionResult = googleApiClient.blockingConnect();
            if (connectionResult.isSuccess()) {
                DriveFile file = getClientData().googleDriveId.asDriveFile();
                // await blocks until the Drive contents are open; downloadProgressListener reports
                // that fetch and sets downloadTotal, which moves the later upload into the second
                // half of the bar.
                final DriveApi.DriveContentsResult result = file.open(googleApiClient, DriveFile.MODE_READ_ONLY, downloadProgressListener).await();

                if (result.getStatus().isSuccess()) {
                    Metadata metadata = file.getMetadata(googleApiClient).await().getMetadata();
                    // The size from the Drive metadata serves as the upload's content length.
                    final long fileSize = metadata.getFileSize();
                    final InputStream inputStream = result.getDriveContents().getInputStream();
                    Request.SourceData uploadData = new Request.SourceData() {
                        @Override
                        public InputStream getInputStream() throws IOException {
                            return inputStream;
                        }

                        @Override
                        public long getContentLength() throws IOException {
                            return fileSize;
                        }
                    };

                    String filename = SoldevikHelper.generateFilenameWithTime(metadata.getOriginalFilename());
                    S3AuthorizationHeader authorizationHeader = getAuthorizationHeader(filename);
                    getClientData().uploadedFileUrl = putFileToS3(filename, uploadData, authorizationHeader);
                    generatedFilename = filename;

                    // Contents are discarded only after a successful upload, while the finally
                    // below disconnects the client on every path, including a failed connect.
                    result.getDriveContents().discard(googleApiClient);
                } else {
                    // A failed open and a failed connection both end in the same import_failed
                    // message.
                    throw new FailedTaskException(getContext().getString(R.string.import_failed));
                }
            } else {
                throw new FailedTaskException(getContext().getString(R.string.import_failed));
            }
        } finally {
            googleApiClient.disconnect();
        }
    }

    private DriveFile.DownloadProgressListener downloadProgressListener = new DriveFile.DownloadProgressListener() {
        private int previousProgress = -1;

        @Override
        public void onProgress(long bytesDownloaded, long bytesExpected) {
            if (bytesDownloaded > 0 && bytesExpected > 0) {
                // Downloaded KiB are halved so the download fills only the first half: 2048 KiB of
                // 4096 KiB expected posts 1024 of 4096, a quarter.
                int progress = (int) (bytesDownloaded / 1024) / 2;
                // Posts only when the value grows, so repeated callbacks with no new KiB post
                // nothing.
                if (previousProgress < progress) {
                    postProgress(getContext().getString(R.string.uploading_), progress, (int) (bytesExpected / 1024));
                    previousProgress = progress;
                    downloadTotal = bytesExpected;
                }
            }
        }
    };

    /**
     * Returns the provider's display name, or null when the query gives no cursor or no row; the
     * cursor is closed in every case.
     */
    private String getFilenameFromUri(Uri uri) {
        String filename = null;
        String[] projection = {OpenableColumns.DISPLAY_NAME};
        Cursor metaCursor = getContext().getContentResolver().query(uri, projection, null, null, null);
        if (metaCursor != null) {
            try {
                if (metaCursor.moveToFirst()) {
                    filename = metaCursor.getString(0);
                }
            } finally {
                metaCursor.close();
            }
        }
        return filename;
    }

    /**
     * Follows the same query pattern as getFilenameFromUri, defaulting to 0 when there is no
     * cursor or no row.
     */
    private long getFileSizeFromUri(Uri uri) {
        String[] projection = {OpenableColumns.SIZE};
        long size = 0;
        Cursor metaCursor = getContext().getContentResolver().query(uri, projection, null, null, null);
        if (metaCursor != null) {
            try {
                if (metaCursor.moveToFirst()) {
                    size = metaCursor.getLong(0);
                }
            } finally {
                metaCursor.close();
            }
        }
        return size;
    }

    private S3AuthorizationHeader getAuthorizationHeader(final String filename) throws CanceledTaskException, FailedTaskException {
        return new NetworkRequest<S3AuthorizationHeader>() {
            @Override
            protected S3AuthorizationHeader invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, AuthenticationException, CanceledTaskException {
                // Cancellation is checked before the request, so a canceled command fetches no
                // header.
                checkCanceled();
                return endPoint.getS3AuthorizationHeader(filename);
            }
        }.invokeNetworkRequest();
    }

    private String putLocalFileToS3(final String filename, final Request.SourceData data, final S3AuthorizationHeader authorizationHeader, final long totalSize) throws CanceledTaskException, FailedTaskException {
        return new NetworkRequest<String>() {
            @Override
            protected String invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                // The listener gets the provider size, which replaces whatever total the endpoint
                // reports.
                return S3EndPoint.getInstance().putFileToS3(filename, data, authorizationHeader, new UploadingLocalFileProgressListener(totalSize));
            }
        }.invokeNetworkRequest();
    }

    private String putFileToS3(final String filename, final Request.SourceData data, final S3AuthorizationHeader authorizationHeader) throws CanceledTaskException, FailedTaskException {
        return new NetworkRequest<String>() {
            @Override
            protected String invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return S3EndPoint.getInstance().putFileToS3(filename, data, authorizationHeader, new UploadingProgressListener());
            }
        }.invokeNetworkRequest();
    }

    private String putFileToS3(final String filename, final String url, final S3AuthorizationHeader authorizationHeader) throws CanceledTaskException, FailedTaskException {
        return new NetworkRequest<String>() {
            @Override
            protected String invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return S3EndPoint.getInstance().putFileToS3(filename, url, authorizationHeader, new UploadingProgressListener());
            }
        }.invokeNetworkRequest();
    }

    /**
     * Maps uploaded bytes to a KiB progress value; previousProgress starts at -1 so the first
     * report, even one of 0, is posted.
     */
    private class UploadingProgressListener implements AbstractEndPoint.OnProgressListener {

        private int previousProgress = -1;

        @Override
        public void onProgressChanged(long soFar, long total) {
            // Without a prior download, progress is soFar in KiB. After one, half the total is
            // added for the finished download half: total 4194304 and soFar 2097152 give (2097152
            // + 1048576) / 1024 = 3072 of 4096, three quarters. The Dropbox path never sets
            // downloadTotal, so it always uses the plain form.
            int progress = (int) ((downloadTotal > 0 ? total / 2 + soFar / 2 : soFar) / 1024);
            if (previousProgress < progress) {
                postProgress(getContext().getString(R.string.uploading_), progress, (int) (total / 1024));
                previousProgress = progress;
            }
        }
    }

    /**
     * Used for local files, whose total comes from the provider's SIZE column; when that size is 0
     * the posted maximum is 0 as well.
     */
    private class UploadingLocalFileProgressListener extends UploadingProgressListener {

        private long totalSize;

        public UploadingLocalFileProgressListener(long totalSize) {
            super();
            this.totalSize = totalSize;
        }

        @Override
        public void onProgressChanged(long soFar, long total) {
            super.onProgressChanged(soFar, totalSize);
        }
    }

    /**
     * A FailedTaskException here is swallowed, so a failed publish still lets onRun record the
     * uploaded URL, while a cancellation still propagates.
     */
    private void makeUploadFilePublic(final String filename) throws CanceledTaskException {
        try {
            new NetworkRequest<Void>() {
                @Override
                protected Void invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                    endPoint.postMakeUploadFilePublic(filename);
                    return null;
                }
            }.invokeNetworkRequest();
        } catch (FailedTaskException ignore) {
        }
    }

    /**
     * Input and output of the command: the caller sets one source field, and the upload path that
     * ran fills in uploadedFileUrl.
     */
    public static class Data implements Parcelable {

        public Uri localFileUri;
        public String dropboxFileUrl;
        public String dropboxFilename;
        public DriveId googleDriveId;
        public String uploadedFileUrl;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in a fixed order that Data(Parcel) reads back identically, so
            // adding a field means changing both in step.
            dest.writeParcelable(this.localFileUri, 0);
            dest.writeString(this.dropboxFileUrl);
            dest.writeString(this.dropboxFilename);
            dest.writeParcelable(googleDriveId, 0);
            dest.writeString(this.uploadedFileUrl);
        }

        public Data() {
        }

        protected Data(Parcel in) {
            this.localFileUri = in.readParcelable(Uri.class.getClassLoader());
            this.dropboxFileUrl = in.readString();
            this.dropboxFilename = in.readString();
            this.googleDriveId = in.readParcelable(DriveId.class.getClassLoader());
            this.uploadedFileUrl = in.readString();
        }

        /**
         * Lets Parcelable recreate Data from a parcel by delegating to the protected Parcel
         * constructor.
         */
        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }
}
