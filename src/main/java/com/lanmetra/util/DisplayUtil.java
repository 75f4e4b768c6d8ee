package com.lanmetra.util;

import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtil {
    /** Width and height of the screen in pixels. */
    public static Point getScreenSize() {
        DisplayMetrics metrics = DeviceUtil.getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
