package com.soldevik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;

/**
 * The device's VideoView (stubs/): Robolectric's own shadow of it only pretends to play; with this
 * one in a test's shadows the platform's VideoView runs, playing through the media player. Drawn,
 * it shows the clip's frame at the player's position (Debian's ffmpeg decodes it).
 */
@Implements(VideoView.class)
public class PlayingVideoView extends ShadowSurfaceView {

    @RealObject
    private VideoView videoView;

    /** Measured as the platform's; the surface then shows the clip (over the view, as a foreground). */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(VideoViewReflector.class, videoView).onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (videoView.getForeground() == null) {
            videoView.setForeground(new Surface());
        }
    }

    /** What the surface shows: the clip's frame at the player's position, fitted in and centred. */
    private final class Surface extends Drawable {
        private String frameAt;
        private Bitmap frame;

        @Override
        public void draw(Canvas canvas) {
            Uri uri = ReflectionHelpers.getField(videoView, "mUri");
            if (uri == null || videoView.getDuration() <= 0) {
                return;
            }
            // At the clip's end (the position is its length) the last frame stays.
            int position = Math.min(videoView.getCurrentPosition(), videoView.getDuration() - 100) / 500 * 500;
            String at = uri + "@" + position;
            if (!at.equals(frameAt)) {
                frameAt = at;
                frame = frame("file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : uri.toString(), position);
            }
            if (frame != null) {
                Rect bounds = getBounds();
                float scale = Math.min((float) bounds.width() / frame.getWidth(), (float) bounds.height() / frame.getHeight());
                int width = Math.round(frame.getWidth() * scale), height = Math.round(frame.getHeight() * scale);
                int left = bounds.left + (bounds.width() - width) / 2, top = bounds.top + (bounds.height() - height) / 2;
                canvas.drawBitmap(frame, null, new Rect(left, top, left + width, top + height), null);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** The clip's frame at position ms, null when ffmpeg can't give it. */
    private static Bitmap frame(String path, int position) {
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(position / 1000.0), "-i", path,
                    "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] png = ffmpeg.getInputStream().readAllBytes();
            return ffmpeg.waitFor() == 0 && png.length > 0 ? BitmapFactory.decodeByteArray(png, 0, png.length) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @ForType(VideoView.class)
    private interface VideoViewReflector {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }
}
