/*
 * getThumbnailUri and openFile share the query parameter names, so a change to one must be made in
 * both. openFile renders into a fresh temp file, opens it read-only and then deletes it on every
 * path. Any failure ends in FileNotFoundException, from a missing parameter to a nonzero FFmpeg
 * result. The query and write methods store nothing and return null or 0.
 */
package com.soldevik;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.soldevik.video.FFmpeg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves video frames as JPEG images (for Picasso): a thumbnail Uri names the video file, the
 * width in pixels, the time in milliseconds and the rotation, and the frame is rendered on
 * request with FFmpeg.
 */
public class SoldevikContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.soldevik.provider";
    private static final String PATH_THUMBNAIL = "thumbnail";
    private static final String PARAM_FILE = "file";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_TIME = "time";
    private static final String PARAM_ROTATE = "rotate";

    public static Uri getThumbnailUri(String file, int widthPx, long timeMs, int rotate) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(PATH_THUMBNAIL)
                .appendQueryParameter(PARAM_FILE, file)
                .appendQueryParameter(PARAM_WIDTH, String.valueOf(widthPx))
                .appendQueryParameter(PARAM_TIME, String.valueOf(timeMs))
                .appendQueryParameter(PARAM_ROTATE, String.valueOf(rotate))
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri reports JPEG, which matches the .jpg files that openFile produces.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String file = uri.getQueryParameter(PARAM_FILE);
        File thumbnail;
        try {
            // createTempFile picks a unique name, so concurrent requests never share an output
            // file. Its IOException is rethrown as FileNotFoundException, the only checked type
            // openFile may throw.
            thumbnail = File.createTempFile("thumbnail", ".jpg", getContext().getCacheDir());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // The open descriptor keeps the rendered image readable after its file is removed.
        try {
            // A missing or non-numeric width, time or rotate makes the parse throw, and the catch
            // below turns that into the final FileNotFoundException.
            int res = FFmpeg.getInstance().makeThumbnail(file, thumbnail.getAbsolutePath(),
                    Integer.parseInt(uri.getQueryParameter(PARAM_WIDTH)),
                    Long.parseLong(uri.getQueryParameter(PARAM_TIME)),
                    Integer.parseInt(uri.getQueryParameter(PARAM_ROTATE)));
            // Only a result of 0 counts as success; any other value falls through to the
            // exception.
            if (res == 0) {
                // mode is ignored, so the descriptor is always read-only.
                return ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (Exception e) {
            // The video module is not loaded, or the Uri is not a thumbnail Uri.
        } finally {
            thumbnail.delete();
        }
        // Reached after a nonzero result or any exception. The message names the file and time,
        // e.g. No frame of /sdcard/a.mp4 at 1500 ms.
        throw new FileNotFoundException("No frame of " + file + " at " + uri.getQueryParameter(PARAM_TIME) + " ms");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
}
