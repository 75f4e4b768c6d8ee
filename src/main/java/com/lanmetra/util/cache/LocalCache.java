package com.lanmetra.util.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The graphics the app keeps by name (menu icons, the account screen graphics): each ships as the drawable
 * of that name, decoded once per name and size and kept in memory. A name with no drawable gives null.
 */
public class LocalCache {
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static synchronized Bitmap getCachedBitmap(String name, int size) {
        if (name == null || size <= 0) {
            return null;
        }
        String key = name + "@" + size;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            Resources resources = TheChurchApp.getInstance().getResources();
            int id = resources.getIdentifier(name, "drawable", TheChurchApp.getInstance().getPackageName());
            Bitmap graphic = id != 0 ? BitmapFactory.decodeResource(resources, id) : null;
            if (graphic == null) {
                return null;
            }
            bitmap = Bitmap.createScaledBitmap(graphic, size, size, true);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }
}
