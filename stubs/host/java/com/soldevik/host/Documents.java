package com.soldevik.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's document picker storage (stubs/host): a provider whose documents are
 * files picked by the user, with their display name and size, as ACTION_OPEN_DOCUMENT answers them.
 * Their content is read as plain streams (Robolectric's file descriptors need java.io opened on JDK 17).
 */
public class Documents extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The content Uri the picker hands back for file (the provider is registered on first use). */
    public static Uri add(File file) {
        if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(AUTHORITY) == null) {
            Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        }
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path("document").appendPath(file.getAbsolutePath()).build();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    private static File file(Uri uri) {
        return new File(uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (file.isFile()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = OpenableColumns.SIZE.equals(projection[i]) ? (Object) file.length()
                        : OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName() : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
