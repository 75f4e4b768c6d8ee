package com.lanmetra.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DeviceUtil {
    /** A device whose smallest screen side is at least 600dp. */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
