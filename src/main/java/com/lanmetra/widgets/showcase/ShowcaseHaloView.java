package com.lanmetra.widgets.showcase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ColorUtils;

import java.util.ArrayList;

public class ShowcaseHaloView extends View {
    public static class HaloPhase {
        /**
         * Static, so one frame counter is shared by every phase and view; advancePulses resets it
         * to 0 between pulses.
         */
        public static int elapsedFrames = 0;
        public boolean forward = false;
        public int start;
        public int end;

        public HaloPhase(boolean forward, int start, int end) {
            this.forward = forward;
            this.start = start;
            this.end = end;
        }

        /**
         * Linear progress between start and end: start 1, end 7 at frame 4 gives 3/6 = 0.5. It is
         * 0 before start and 1 after end, inverted when not forward.
         */
        public float getProgress() {
            float progress = 0.0f;

            if(start < end && elapsedFrames >= start && elapsedFrames <= end) {
                progress = (float)(elapsedFrames - start) / (end - start);
            } else if (elapsedFrames > end) {
                progress = 1.0f;
            }

            return forward ? progress : 1.0f - progress;
        }
    }

    public static class HaloPulse {
        public HaloPhase fadeIn = null;
        public HaloPhase fadeOut = null;

        public HaloPulse(HaloPhase fadeIn, HaloPhase fadeOut) {
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;
        }

        public int getDuration() {
            // A pulse lasts until the later of its two phases ends: 7 frames for show, 15 for
            // hide.
            return Math.max(fadeIn.end, fadeOut.end);
        }
    }

    /**
     * Static queue shared by all instances; only the head pulse animates, the rest wait their
     * turn.
     */
    private static ArrayList<HaloPulse> activePulses = new ArrayList<HaloPulse>();

    private int backgroundColor = Color.WHITE;
    private int haloWidth = -1;
    private int innerHaloWidth = -1;

    private Paint backgroundPaint = null;
    private Paint bitmapPaint = null;
    private Canvas bufferCanvas = null;
    private Paint haloFillPaint = null;
    private Paint haloPaint = null;

    public Rect targetRect = null;

    private Bitmap buffer;

    public ShowcaseHaloView(Context context) {
        super(context);

        initPaints(context, null, 0);
    }

    public ShowcaseHaloView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints(context, attrs, defStyle);
    }

    public ShowcaseHaloView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context, attrs, 0);
    }

    private void initPaints(Context context, AttributeSet attrs, int defStyle) {
        backgroundPaint = new Paint();
        // DST_OVER paints the background behind whatever is already in the buffer, so the halo
        // rings stay on top.
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        bitmapPaint = new Paint();

        haloFillPaint = new Paint();
        haloFillPaint.setColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.showcase_halo));
        // With alpha 0 and SRC_IN, anything drawn with this paint turns fully transparent; it
        // clears the buffer and cuts discs out.
        haloFillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        haloFillPaint.setAlpha(0);
        haloFillPaint.setAntiAlias(true);

        haloPaint = new Paint();
        haloPaint.setColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.showcase_halo));
        haloPaint.setAntiAlias(true);

        // grab colors and sizes from the stylesheet

        backgroundColor = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.showcase_background);
        haloWidth = (int) (context.getResources().getDimension(R.dimen.showcase_halo_width));
        innerHaloWidth = (int) (context.getResources().getDimension(R.dimen.showcase_halo_width_inner));
    }

    private void drawHalo() {
        if (bufferCanvas == null) {
            return;
        }

        HaloPulse activePulse = null;
        if (activePulses.size() > 0) {
            activePulse = activePulses.get(0);
        }

        // If a halo pulse animation is happening we need to increase the alpha of the background to seamlessly fade
        // the content back in.  If we are on an interim frame we can use the easing function of the pulse to
        // determine alpha multiple, otherwise it should default to an alpha multiple of 1, completely opaque.

        int fillColor = backgroundColor;
        if (activePulse != null) {
            // The background's own alpha fraction is scaled by fadeOut progress: alpha 204 (0.8)
            // at progress 0.5 gives 0.4.
            float alphaMultiple = activePulse.fadeOut.getProgress() * (Color.alpha(backgroundColor) / 255.0f);
            fillColor = ColorUtils.withAlpha(backgroundColor, alphaMultiple);
        }

        backgroundPaint.setColor(fillColor);
        bufferCanvas.drawPaint(haloFillPaint);

        if (targetRect == null) {
            // if no target rect has been supplied, just draw the full backgrounds paint and bug out
            bufferCanvas.drawPaint(backgroundPaint);
        } else {
            // if a target rect is available then we draw a halo around it
            int targetWidth = Math.max(targetRect.width(), targetRect.height());
            int centerX = targetRect.centerX();
            int centerY = targetRect.centerY();
            int radius = targetWidth / 2;
            int width = haloWidth;
            int widthInner = innerHaloWidth;
            int alpha = 255;

            // halo pulses 'overscan' the content slightly, so we neeed to adjust the scaling based on fade in
            // progress if an animation is occurring
            if (activePulse != null) {
                float pulseOverscanCoef = activePulse.fadeIn.getProgress();
                // Scale runs from 0.9 at progress 0 to 1.0 at progress 1; progress 0.5 gives 0.95.
                float scaleCoef = 0.9f + (1.0f - 0.9f) * pulseOverscanCoef;
                radius *= scaleCoef;
                width *= scaleCoef;
                widthInner *= scaleCoef;
                alpha = (int) (alpha * pulseOverscanCoef);
            }

            // assuming we are drawing two solid circles for the inner and outer rims of the halo plus a
            // faintly outlined circle between (for the glow), we can deduce the various radii and sizes
            // of each circle using the width of the halo and the croding radius.

            int outerRadius = radius + width * 2 + widthInner;

            haloPaint.setAlpha(alpha / 4);
            // haloPaint keeps Paint's default FILL style, so these are solid discs. Each
            // smaller disc clears its area first, so the rings come out at 1/4, 1/2 and full
            // alpha.
            bufferCanvas.drawCircle(centerX, centerY, outerRadius, haloPaint);

            int midRadius = outerRadius - width;

            haloPaint.setAlpha(alpha / 2);
            bufferCanvas.drawCircle(centerX, centerY, midRadius, haloFillPaint);
            bufferCanvas.drawCircle(centerX, centerY, midRadius, haloPaint);

            int innerRadius = midRadius - width;

            haloPaint.setAlpha(alpha);
            bufferCanvas.drawCircle(centerX, centerY, innerRadius, haloFillPaint);
            bufferCanvas.drawCircle(centerX, centerY, innerRadius, haloPaint);

            // Fills every pixel still transparent, and blends under the translucent rings.
            bufferCanvas.drawPaint(backgroundPaint);

            // Cuts a transparent hole at the target's radius, scaled during a pulse, so the target
            // shows through.
            bufferCanvas.drawCircle(centerX, centerY, innerRadius - widthInner, haloFillPaint);
        }

        // Each draw advances one frame, so the animation speed follows the redraw rate.
        advancePulses();
    }

    private void advancePulses() {
        HaloPulse activePulse = null;
        if (activePulses.size() > 0) {
            activePulse = activePulses.get(0);
        }

        if (activePulse != null) {
            // Frames count from 0 up to the pulse's duration, then the pulse is dropped and the
            // next one starts again at 0.
            if (HaloPhase.elapsedFrames < activePulse.getDuration()) {
                HaloPhase.elapsedFrames++;
            } else {
                HaloPhase.elapsedFrames = 0;
                activePulses.remove(0);
            }

            // Redraws continue only while pulses remain; after the last pulse is removed, no
            // further frame is requested.
            if (activePulses.size() > 0) {
                invalidate();
            }
        }
    }

    private void ensureBuffer() {
        // An empty view gets no buffer, since a bitmap needs a width and height of at least 1.
        if (this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0 && (this.buffer == null || bufferSizeChanged())) {
            createBuffer();
        }
    }

    private void createBuffer() {
        if (buffer != null && !buffer.isRecycled()) {
            buffer.recycle();
        }

        // createBitmap throws IllegalArgumentException for a zero width or height, so this runs
        // only after a measurement that gave the view a size.
        buffer = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(this.buffer);

        drawHalo();
    }

    private boolean bufferSizeChanged() {
        return this.getMeasuredWidth() != buffer.getWidth() || this.getMeasuredHeight() != buffer.getHeight();
    }

    public void startShowAnimation() {
        // Show: the halo scales and fades in over frames 1–7 while the background reaches full
        // alpha over frames 0–6.
        activePulses.add(new HaloPulse(new HaloPhase(true, 1, 7), new HaloPhase(true, 0, 6)));
        invalidate();
    }

    public void startHideAnimation() {
        // Hide: both phases run reversed; the halo shrinks over frames 1–7 while the background
        // fades out over frames 4–15.
        activePulses.add(new HaloPulse(new HaloPhase(false, 1, 7), new HaloPhase(false, 4, 15)));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before the first layout there is no buffer, so only the plain background color is
        // painted.
        if (buffer == null) {
            canvas.drawColor(backgroundColor);
        } else {
            drawHalo();
            canvas.drawBitmap(buffer, 0, 0, bitmapPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean hasChanged, int left, int top, int right, int bottom) {
        super.onLayout(hasChanged, left, top, right, bottom);

        ensureBuffer();
    }
}
