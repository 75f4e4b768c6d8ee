package com.lanmetra.util;

import android.graphics.Color;

public class ColorUtils {
    /** Contrast ratio (WCAG) that two colours must reach to be told apart, as for icons and large text. */
    private static final double MIN_CONTRAST = 3.0;

    /** "#RRGGBB", "#AARRGGBB" (the "#" may be left out) or a colour name; 0 for null or unreadable text. */
    public static int parseColor(String color) {
        if (color == null || color.trim().isEmpty()) {
            return 0;
        }
        String c = color.trim();
        try {
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            try {
                return Color.parseColor("#" + c);
            } catch (IllegalArgumentException e2) {
                return 0;
            }
        }
    }

    /** The colour with its alpha replaced by the fraction given (0..1). */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /** True when the two colours, taken as opaque, reach MIN_CONTRAST. */
    public static boolean hasContrast(int color1, int color2) {
        double l1 = luminance(color1);
        double l2 = luminance(color2);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05) >= MIN_CONTRAST;
    }

    private static double luminance(int color) {
        return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color));
    }

    private static double channel(int value) {
        double c = value / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
