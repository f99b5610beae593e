/*
 * Each reader asks the theme for a single attribute through a one-element array, so index 0 is
 * that attribute. The TypedArray is recycled in a finally block, so it is handed back even when a
 * read throws.
 */
package com.Music.CNCO.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from themes. A style is applied by obtainStyle as a themed Context,
 * which getTextColor and getSecondaryTextColor then read.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the attribute has in the context's theme, 0 when it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (e.g. a style) the attribute names in the context's theme, 0 when none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context with the style applied on top of its theme. */
    public static Context obtainStyle(Context context, int styleId) {
        // The wrapper layers the style over the context's theme; attributes the style leaves unset
        // fall back to that theme.
        return new ContextThemeWrapper(context, styleId);
    }

    public static int getTextColor(Context styled) {
        // Returns 0 when the styled theme has no primary text colour. getSecondaryTextColor
        // differs: it takes the caller's fallback colour.
        return resolveColor(styled, android.R.attr.textColorPrimary);
    }

    /** The style's secondary text colour, or color when it has none. */
    public static int getSecondaryTextColor(Context styled, int color) {
        TypedArray values = styled.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, color);
        } finally {
            values.recycle();
        }
    }
}
