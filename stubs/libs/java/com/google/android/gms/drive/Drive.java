// Stand-in for Google Drive of Play services (com.google.android.gms.drive): its files are a local folder.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/** The Drive folder: system property drive.dir, else files/drive of the app. */
public final class Drive {

    public static final Api<Object> API = new Api<>("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    static File folder(Context context) {
        String dir = System.getProperty("drive.dir");
        return dir != null ? new File(dir) : new File(context.getFilesDir(), "drive");
    }
}
