// Stand-in for Google Drive of Play services (com.google.android.gms.drive): a downloaded file's contents.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class DriveContents {

    private final File copy;
    private final InputStream in;

    DriveContents(File copy, InputStream in) {
        this.copy = copy;
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }

    public void discard(GoogleApiClient client) {
        try {
            in.close();
        } catch (IOException e) {
            // closing a local file
        }
        copy.delete();
    }
}
