/*
 * Answers two screen questions from the Context's resources: whether the configured size class is
 * large or bigger, and the display width in pixels.
 */
package com.solsario.pop;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size answers for ColumnGridLayoutManager, from the Configuration and DisplayMetrics.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size bits of screenLayout, and XLARGE compares above LARGE, so
        // it counts as large too.
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
