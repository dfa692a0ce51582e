package com.mivorio.dev245803.app721966;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors from theme attributes (the toolbar theme's text color tints the episode controls).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at; 0 if the theme does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static TypedArray resolveStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
    }

    /**
     * The style's primary text color (white when unset); recycles the attributes.
     */
    public static int resolveColor(TypedArray attributes) {
        int color = attributes.getColor(0, 0xFFFFFFFF);
        attributes.recycle();
        return color;
    }
}
