package com.calvotro.popsmokesong.popsmoke;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True for screens of layout size large or more.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width the screen was designed for, in pixels.
     */
    public static int getDesignWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.design_width);
    }
}
