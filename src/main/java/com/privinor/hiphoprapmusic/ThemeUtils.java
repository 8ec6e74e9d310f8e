/*
 * Reads colours and resource ids from a context's theme and derives the icon colours from
 * textColorPrimary and disabledAlpha. Every TypedArray is recycled in a finally block, so it is
 * handed back even when a read throws.
 */
package com.privinor.hiphoprapmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives attr, or 0 when it gives none. */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource the theme gives attr, or 0 when it gives none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference in the theme is followed to the value it ends at
        // before its resourceId is taken.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Icons are drawn in the theme's primary text colour. */
    static int getIconColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The icon colour faded by the theme's disabled alpha. */
    static int getInactiveIconColor(Context context, int iconColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha;
        try {
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        // Only the alpha byte is scaled; the colour bits are kept. For example, 0xDE000000 with
        // alpha 0.5 gives round(222 × 0.5) = 111, so 0x6F000000. The unsigned shift keeps the
        // alpha in 0 to 255 even for colours whose top bit is set.
        return (iconColor & 0x00ffffff) | (Math.round((iconColor >>> 24) * alpha) << 24);
    }

    static Context themedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }
}
