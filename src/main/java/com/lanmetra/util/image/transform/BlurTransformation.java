/*
 * Draws the source downscaled into a pooled bitmap, then blurs that small copy with two box-blur
 * passes, first along rows and then along columns, and returns the reduced bitmap. The key string
 * built from radius and sampling drives the disk cache digest, equality and hash, so two instances
 * with the same settings are treated as the same transformation.
 */
package com.lanmetra.util.image.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Blurs the image: scales it down by the sampling factor, then runs a box blur of the given radius. */
public class BlurTransformation extends BitmapTransformation {
    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context, int radius, int sampling) {
        this.radius = radius;
        // Sampling below 1 becomes 1, which keeps the divisions in transform from dividing by zero
        // and means no downscaling.
        this.sampling = Math.max(1, sampling);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        // Each side is at least 1 pixel: a 100x40 source at sampling 8 gives 12x5, and a 3-pixel
        // side gives 1.
        int width = Math.max(1, source.getWidth() / sampling);
        int height = Math.max(1, source.getHeight() / sampling);
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The canvas scale maps the whole source onto the smaller bitmap; FILTER_BITMAP_FLAG
        // smooths the downscale.
        canvas.scale(width / (float) source.getWidth(), height / (float) source.getHeight());
        canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass walks each row (pixels 1 apart, rows width apart) and the second each
        // column (pixels width apart, columns 1 apart); together they give a square box blur.
        blur(pixels, width, height, 1, width);
        blur(pixels, height, width, width, 1);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** One pass of a box blur along lines of length n (step apart), count lines (lineStep apart). */
    private void blur(int[] pixels, int n, int count, int step, int lineStep) {
        // Copies the line out first so each average reads the line's values from before this pass,
        // not values already written during it.
        int[] line = new int[n];
        for (int l = 0; l < count; l++) {
            int start = l * lineStep;
            for (int i = 0; i < n; i++) {
                line[i] = pixels[start + i * step];
            }
            for (int i = 0; i < n; i++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int k = 0;
                // Averages a window clamped to the line's ends, and k counts the pixels taken: at
                // an edge with radius 2 it averages 3 values, not 5, while radius 0 leaves pixels
                // unchanged.
                for (int j = Math.max(0, i - radius); j <= Math.min(n - 1, i + radius); j++, k++) {
                    int c = line[j];
                    // The unsigned shift keeps alpha in 0..255 instead of sign-extending it to a
                    // negative number.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // Integer division truncates each channel mean: 10, 11 and 11 average to 10.
                pixels[start + i * step] = (a / k) << 24 | (r / k) << 16 | (g / k) << 8 | (b / k);
            }
        }
    }

    private String key() {
        return "BlurTransformation(" + radius + "," + sampling + ")";
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
        // Feeds the key bytes into Glide's cache digest, so a different radius or sampling gives a
        // different cached entry.
        digest.update(key().getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares keys, matching hashCode below, so equal settings give equal
        // transformations.
        return o instanceof BlurTransformation && key().equals(((BlurTransformation) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
