package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.image.GlideRequests;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ImageLoader {
    public interface ImageLoadCallback {
        void onLoadFailed(ImageView imageView);

        void onLoaded(ImageView imageView, boolean isCached);
    }

    /** Shows the named local graphic at the given size, tinted with color; no key clears the view. */
    public static void loadTintedImage(GlideRequests imageLoader, ImageView imageView, int size, int color, String key) {
        if (imageView == null) {
            return;
        }
        if (imageLoader != null) {
            imageLoader.clear(imageView);
        }
        imageView.setImageBitmap(key != null ? LocalCache.getCachedBitmap(key, size) : null);
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Downloads the image at url on a background thread, adds the decoded bitmap to out and answers on
     * the main thread: onLoaded, or onLoadFailed when the request or the decoding fails. The app keeps no
     * downloaded images, so useCache has no effect and onLoaded reports isCached false.
     */
    public static void downloadBitmaps(final List<Bitmap> out, final String url, boolean useCache, final ImageLoadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        if (connection.getResponseCode() / 100 == 2) {
                            InputStream in = connection.getInputStream();
                            bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    LogUtil.log("ImageLoader", "download failed: " + url + " " + e);
                }
                final Bitmap result = bitmap;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.onLoadFailed(null);
                        } else {
                            out.add(result);
                            callback.onLoaded(null, false);
                        }
                    }
                });
            }
        }).start();
    }
}
