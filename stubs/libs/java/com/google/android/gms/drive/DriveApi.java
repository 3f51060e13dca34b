// Stand-in for Google Drive of Play services (com.google.android.gms.drive): entry to files and the picker.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

public final class DriveApi {

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    DriveApi() {
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return id.asDriveFile();
    }
}
