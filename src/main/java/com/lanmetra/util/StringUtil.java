package com.lanmetra.util;

import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.Collection;

public class StringUtil {
    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean hasItems(Collection<?> items) {
        return items != null && !items.isEmpty();
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** The URL the text names, or null (logged under tag) when it names none. */
    public static URL toUrl(String tag, String text) {
        if (!hasText(text)) {
            return null;
        }
        try {
            return new URL(text.trim());
        } catch (Exception e) {
            Log.w(tag, "not a URL: " + text);
            return null;
        }
    }

    /** The file path the text names: a plain path, or the path of a "file:" URL; null when empty or unreadable. */
    public static String toFilePath(String tag, String text) {
        if (!hasText(text)) {
            return null;
        }
        String path = text.trim();
        if (path.startsWith("file:")) {
            URL url = toUrl(tag, path);
            path = url != null ? url.getPath() : null;
        }
        return path != null ? new File(path).getPath() : null;
    }
}
