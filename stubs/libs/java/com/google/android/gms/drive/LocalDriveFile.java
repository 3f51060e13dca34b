// Stand-in for Google Drive of Play services (com.google.android.gms.drive): a file of the Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LocalDriveFile implements DriveFile {

    private static final int SIGN_IN_REQUIRED = 4;
    private static final int INTERNAL_ERROR = 8;
    private static final int RESOURCE_NOT_AVAILABLE = 1502;

    private final String path;

    LocalDriveFile(String path) {
        this.path = path;
    }

    private Status check(GoogleApiClient client, File file) {
        if (!client.isConnected()) {
            return new Status(SIGN_IN_REQUIRED);
        }
        return new Status(file.isFile() ? 0 : RESOURCE_NOT_AVAILABLE);
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(final GoogleApiClient client) {
        return new PendingResult<>(() -> {
            File file = new File(Drive.folder(client.getContext()), path);
            final Status status = check(client, file);
            final Metadata metadata = status.isSuccess() ? new Metadata(file.getName(), file.length()) : null;
            return new MetadataResult() {
                public Metadata getMetadata() {
                    return metadata;
                }

                public Status getStatus() {
                    return status;
                }
            };
        });
    }

    @Override
    public PendingResult<DriveApi.DriveContentsResult> open(final GoogleApiClient client, int mode,
            final DownloadProgressListener listener) {
        // Any mode other than MODE_READ_ONLY throws here, whereas Play services' DriveFile.open
        // also accepts MODE_WRITE_ONLY and MODE_READ_WRITE.
        if (mode != MODE_READ_ONLY) {
            throw new IllegalArgumentException("Only MODE_READ_ONLY is supported");
        }
        return new PendingResult<>(() -> {
            File file = new File(Drive.folder(client.getContext()), path);
            Status status = check(client, file);
            DriveContents contents = null;
            if (status.isSuccess()) {
                try {
                    contents = download(file, client.getContext().getCacheDir(), listener);
                } catch (IOException e) {
                    status = new Status(INTERNAL_ERROR);
                }
            }
            final Status result = status;
            final DriveContents driveContents = contents;
            return new DriveApi.DriveContentsResult() {
                public DriveContents getDriveContents() {
                    return driveContents;
                }

                public Status getStatus() {
                    return result;
                }
            };
        });
    }

    /** Copies the file into the cache, telling listener of the progress, as a download would. */
    private static DriveContents download(File file, File cacheDir, DownloadProgressListener listener)
            throws IOException {
        File copy = File.createTempFile("drive", null, cacheDir);
        long total = file.length();
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress(done, total);
                }
            }
        } catch (IOException e) {
            copy.delete();
            throw e;
        }
        return new DriveContents(copy, new FileInputStream(copy));
    }
}
