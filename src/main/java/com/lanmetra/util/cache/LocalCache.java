package com.lanmetra.util.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

/**
 * The graphics the app keeps by name (icons, the account screen graphics). They are plain placeholders:
 * a solid circle whose colour follows the name, drawn once per name and size and kept in memory.
 */
public class LocalCache {
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static synchronized Bitmap getCachedBitmap(String name, int size) {
        if (name == null || size <= 0) return null;
        String key = name + "@" + size;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[] { (name.hashCode() & 0x7fffffff) % 360, 0.6f, 0.7f }));
            new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }
}
