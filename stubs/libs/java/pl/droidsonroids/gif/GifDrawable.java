// Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose decoder is Android-native only.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A GIF read whole from a file and decoded by the platform: animated from API 28 on, its first
 * frame before that.
 */
public class GifDrawable extends InsetDrawable {

    public GifDrawable(File file) throws IOException {
        super(decode(read(file)), 0);
    }

    private static byte[] read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } finally {
            in.close();
        }
    }

    private static Drawable decode(byte[] data) throws IOException {
        String signature = new String(data, 0, Math.min(6, data.length), "US-ASCII");
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            throw new IOException("not a GIF file");
        }
        Drawable drawable;
        // From API 28 the platform decoder animates the GIF; below it only the first frame shows,
        // unlike the library, whose own native decoder animates on every API level.
        if (Build.VERSION.SDK_INT >= 28) {
            drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                throw new IOException("GIF not decodable");
            }
            drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
        }
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        return drawable;
    }
}
