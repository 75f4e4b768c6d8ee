/*
 * Crops a bitmap to a square the size of its shorter side and draws it as a circle through a
 * shader, so the image is shifted rather than scaled; a null bitmap gives null.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class ImageUtils {
    /** Crops a bitmap to the circle centred in it (for the round showcase image). */
    public static class BitmapTransform {
        public static Bitmap apply(Bitmap source) {
            if (source == null) {
                return null;
            }
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            // Shifts the shader so the centre of the source lands in the centre of the square; for
            // a 300x200 source, size is 200 and the image moves 50 pixels left.
            matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            return result;
        }
    }
}
