/*
 * Applies Open Sans typefaces loaded from assets to a TextView, choosing the file from style
 * flags. Each style value's typeface is created once and kept in a static cache for later calls.
 * When no style is passed, the TextView's current typeface style is used, falling back to NORMAL.
 */
package com.soldevik.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FontHelper {

    /**
     * Flag values that can be ORed together; BOLD and ITALIC share values with Typeface's own
     * style constants, so getStyle results fit this scheme.
     */
    public static final int NORMAL = 0;
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int LIGHT = 8;
    public static final int SEMIBOLD = 16;
    public static final int EXTRABOLD = 32;

    /**
     * Keyed by the raw style int, so BOLD (1) and BOLD|LIGHT (9) are cached separately even though
     * both load the Bold file.
     */
    private static SparseArray<Typeface> typefaceCache = new SparseArray<>();

    public static void setTypeface(Context context, TextView tv) {
        setTypeface(context, tv, null);
    }

    public static void setTypeface(Context context, TextView tv, @Nullable @FontStyle Integer fontStyle) {
        // An explicit style wins; otherwise the current typeface's style is used, and NORMAL
        // applies when the TextView has no typeface.
        int style = fontStyle != null ? fontStyle
                : tv.getTypeface() != null ? tv.getTypeface().getStyle() : NORMAL;

        Typeface tf = typefaceCache.get(style);
        if (tf == null) {
            String fontName = getFontName(style);
            tf = Typeface.createFromAsset(context.getAssets(), fontName);
            typefaceCache.put(style, tf);
        }
        tv.setTypeface(tf);
    }

    private static String getFontName(@FontStyle int fontStyle) {
        String s = "font/OpenSans-";
        if (fontStyle == NORMAL) {
            s += "Regular";
        } else {
            // Only one weight is chosen, in the order Bold, ExtraBold, Light, Semibold; ITALIC is
            // then appended, so BOLD|ITALIC (3) gives font/OpenSans-BoldItalic.ttf.
            if ((fontStyle & BOLD) != 0) {
                s += "Bold";
            } else if ((fontStyle & EXTRABOLD) != 0) {
                s += "ExtraBold";
            } else if ((fontStyle & LIGHT) != 0) {
                s += "Light";
            } else if ((fontStyle & SEMIBOLD) != 0) {
                s += "Semibold";
            }
            // ITALIC alone adds no weight and gives font/OpenSans-Italic.ttf.
            if ((fontStyle & ITALIC) != 0) {
                s += "Italic";
            }
        }
        return s + ".ttf";
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(
            flag = true,
            value = {
                    NORMAL,
                    BOLD,
                    ITALIC,
                    LIGHT,
                    SEMIBOLD,
                    EXTRABOLD
            })
    public @interface FontStyle {

    }
}
