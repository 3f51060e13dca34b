package com.soldevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device's media side: a camera, its media store, and a media player that plays
 * the files and streams Debian's ffprobe can read, for as long as they last.
 */
public final class Media {

    private Media() {
    }

    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int duration = durationMillis(path(source));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    /** Adds a clip to the media store, as the camera app or the gallery holds it; returns its content Uri. */
    public static Uri addVideo(File clip) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, clip.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A file's or an http stream's duration in milliseconds, -1 when ffprobe cannot read it. */
    public static int durationMillis(String path) {
        if (path == null || !path.startsWith("http://") && !new File(path).isFile()) {
            return -1;
        }
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
            return probe.waitFor() == 0 && !out.isEmpty() ? (int) Math.round(Double.parseDouble(out) * 1000) : -1;
        } catch (IOException | NumberFormatException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String location = (String) field.get(source);
            return location.startsWith("file:") ? Uri.parse(location).getPath() : location;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
