package com.lanmetra.util.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.HashMap;
import java.util.Map;

/**
 * The graphics the app keeps by name (icons, the account screen graphics). They are plain placeholders:
 * one solid shape (circle, square or triangle) whose shape and colour follow the name, drawn once per name and size and kept in memory.
 */
public class LocalCache {
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static synchronized Bitmap getCachedBitmap(String name, int size) {
        if (name == null || size <= 0) return null;
        String key = name + "@" + size;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            int hash = name.hashCode() & 0x7fffffff;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[] { hash % 360, 0.6f, 0.7f }));
            Canvas canvas = new Canvas(bitmap);
            float half = size / 2f;
            if (hash % 3 == 0) {
                canvas.drawCircle(half, half, half, paint);
            } else if (hash % 3 == 1) {
                canvas.drawRect(size / 8f, size / 8f, size * 7 / 8f, size * 7 / 8f, paint);
            } else {
                Path triangle = new Path();
                triangle.moveTo(half, 0);
                triangle.lineTo(size, size);
                triangle.lineTo(0, size);
                canvas.drawPath(triangle, paint);
            }
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }
}
