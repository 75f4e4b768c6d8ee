/*
 * Paints the source through an unshifted shader onto a pooled bitmap of the same size, filling
 * only a rounded rectangle inset by the margin; the area outside it is not painted. Radius and the
 * margin in pixels form the key used for the disk cache digest, equality and hash.
 */
package com.lanmetra.util.image.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Clips the image to a rectangle with rounded corners, inset by a margin on every side. */
public class RoundedCornersTransformation extends BitmapTransformation {
    private final float radius;
    private final int margin;

    /** radius in pixels; marginDp in dp. */
    public RoundedCornersTransformation(Context context, float radius, int marginDp) {
        this.radius = radius;
        // Converts the dp margin to pixels with the display density: 4 dp at density 2.0 gives 8
        // pixels.
        this.margin = Math.round(marginDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Marks the result as holding non-opaque pixels, so the unpainted corners and margin are
        // not drawn as opaque.
        result.setHasAlpha(true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Because the shader is not shifted, the image keeps its position and the margin crops its
        // edges instead of shrinking it: a 100x80 source with an 8-pixel margin shows the 84x64
        // middle.
        new Canvas(result).drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
        return result;
    }

    private String key() {
        return "RoundedCornersTransformation(" + radius + "," + margin + ")";
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
        // Feeds the key bytes into Glide's cache digest, so a different radius or margin gives a
        // different cached entry.
        digest.update(key().getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransformation && key().equals(((RoundedCornersTransformation) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
