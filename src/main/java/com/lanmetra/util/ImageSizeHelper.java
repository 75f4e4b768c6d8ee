package com.lanmetra.util;

import android.graphics.Point;

/** Picks the image size to ask for when a view gives no exact size. */
public class ImageSizeHelper {
    private static final ImageSizeHelper instance = new ImageSizeHelper();

    public static ImageSizeHelper getInstance() {
        return instance;
    }

    /**
     * A side that is not a pixel size (match or wrap content) takes the other side, or a quarter of the
     * screen width when neither is known.
     */
    public Point getOptimalSize(Point size) {
        int x = size != null ? size.x : 0;
        int y = size != null ? size.y : 0;
        int fallback = DeviceUtil.getDisplayMetrics().widthPixels / 4;
        if (x <= 0) {
            x = y > 0 ? y : fallback;
        }
        if (y <= 0) {
            y = x;
        }
        return new Point(x, y);
    }
}
