/*
 * Draws an oval of the item's colour into a tagged ImageView kept at index 0 of its holder, so the
 * holder's other children draw above it. Repeated loads reuse that one view, and setVisibility
 * shows or hides it by the same tag.
 */
package com.lanmetra.util;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.image.GlideRequests;

/**
 * Shows the loading logo of an item: a solid round mark in the item's colour, drawn behind the item's
 * image (first child of the view's logo_loader_container, or of the view itself) until the image covers it.
 */
public class LogoLoader {
    private static final String TAG_LOGO = "logoLoader";

    public static void load(GlideRequests imageLoader, View view, int width, int height, int color) {
        load(imageLoader, view, width, height, color, 1f, false);
    }

    public static void load(GlideRequests imageLoader, View view, int width, int height, int color, float alpha) {
        load(imageLoader, view, width, height, color, alpha, false);
    }

    public static void load(GlideRequests imageLoader, View view, int width, int height, int color, float alpha, boolean shadow) {
        // Prefers the logo_loader_container inside the view; without one, the view itself holds
        // the mark.
        View container = view != null ? view.findViewById(R.id.logo_loader_container) : null;
        if (container == null) {
            container = view;
        }
        // Returns without drawing when the holder cannot take children or either size is zero or
        // negative.
        if (!(container instanceof ViewGroup) || width <= 0 || height <= 0) {
            return;
        }
        // Reuses the mark view from an earlier call, found by its tag, so repeated loads replace
        // the drawable instead of stacking new views.
        ImageView logo = (ImageView) container.findViewWithTag(TAG_LOGO);
        if (logo == null) {
            logo = new ImageView(view.getContext());
            logo.setTag(TAG_LOGO);
            logo.setScaleType(ImageView.ScaleType.CENTER);
            ((ViewGroup) container).addView(logo, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The mark's diameter is half the smaller side: 200 by 120 gives 60.
        int size = Math.min(width, height) / 2;
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        // Multiplies the colour's own alpha by the alpha argument before passing it on: a colour
        // at alpha 128 with alpha 0.5 gives about 0.25 of full.
        mark.setColor(ColorUtils.withAlpha(color, alpha * android.graphics.Color.alpha(color) / 255f));
        mark.setSize(size, size);
        logo.setImageDrawable(mark);
    }

    public static void setVisibility(View view, int visibility) {
        // Searches the whole tree under the view, so either the item view or its container finds
        // the mark; with no mark nothing changes.
        View logo = view != null ? view.findViewWithTag(TAG_LOGO) : null;
        if (logo != null) {
            logo.setVisibility(visibility);
        }
    }
}
