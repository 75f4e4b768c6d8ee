package com.lanmetra.util;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The colour rules that tints, the menu's selected colour and the notification colour rest on. */
@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {
    @Test
    public void parseColorGivesZeroForMissingOrBadText() {
        assertEquals(0xFF336699, ColorUtils.parseColor("#336699"));
        assertEquals(0x80336699, ColorUtils.parseColor("80336699"));
        assertEquals(0, ColorUtils.parseColor(null));
        assertEquals(0, ColorUtils.parseColor("not a colour"));
    }

    @Test
    public void withAlphaReplacesTheAlpha() {
        assertEquals(0xB3FF0000, ColorUtils.withAlpha(0x20FF0000, 0.7f));
    }

    @Test
    public void contrastNeedsThreeToOne() {
        assertTrue(ColorUtils.hasContrast(Color.BLACK, Color.WHITE));
        assertTrue(ColorUtils.hasContrast(0xFF1E88E5, Color.WHITE));   // 3.7 : 1
        assertFalse(ColorUtils.hasContrast(0xFFFFEB3B, Color.WHITE));  // yellow on white
        assertFalse(ColorUtils.hasContrast(0xFF777777, 0xFF888888));
    }
}
