package com.lanmetra.util;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.lanmetra.util.image.GlideRequests;

/** Gives a view a plain background panel of its size: a rounded rectangle in a colour, optionally raised. */
public class BackgroundHelper {
    public static void apply(GlideRequests imageLoader, View view, int width, int height, int color, float alpha, boolean shadow) {
        if (view == null) {
            return;
        }
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(color);
        panel.setCornerRadius(ViewUtil.dpToPx(3.0));
        panel.setSize(width, height);
        panel.setAlpha(Math.round(alpha * 255));
        view.setBackground(panel);
        ViewCompat.setElevation(view, shadow ? ViewUtil.dpToPx(4.0) : 0f);
    }
}
