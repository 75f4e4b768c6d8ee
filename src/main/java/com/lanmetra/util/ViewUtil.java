package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtil {
    /** Inflates a layout; with a parent the result is added to it and the parent is returned. */
    public static View inflate(int layoutResId, ViewGroup parent, Context context) {
        return LayoutInflater.from(context).inflate(layoutResId, parent);
    }

    /** The inflation used by the layout editor's preview of a view. */
    public static View inflatePreview(int layoutResId, ViewGroup parent, Context context) {
        return inflate(layoutResId, parent, context);
    }

    /**
     * Sets the text of the TextView with the id inside parent. It is shown only when visible is true and
     * the text is not empty; otherwise it is GONE.
     */
    public static void setText(View parent, int viewId, String text, boolean visible) {
        View view = parent != null ? parent.findViewById(viewId) : null;
        if (view instanceof TextView) {
            setText((TextView) view, text, visible);
        }
    }

    public static void setText(TextView view, String text, boolean visible) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(visible && StringUtil.hasText(text) ? View.VISIBLE : View.GONE);
    }

    public static void setTextColor(View parent, int viewId, int color) {
        View view = parent != null ? parent.findViewById(viewId) : null;
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    public static void setVisible(View view, boolean visible) {
        setVisible(view, visible, View.GONE, false);
    }

    /** Shows the view, or hides it with hiddenVisibility (GONE or INVISIBLE); animated fades it in or out. */
    public static void setVisible(View view, boolean visible, int hiddenVisibility, boolean animated) {
        if (view == null) {
            return;
        }
        int visibility = visible ? View.VISIBLE : hiddenVisibility;
        if (animated && view.getVisibility() != visibility) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        view.setVisibility(visibility);
    }

    /** Fades the view in or out (hidden = GONE). */
    public static void setVisible(View view, boolean visible, Context context) {
        setVisible(view, visible, View.GONE, context != null);
    }

    public static void setAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    /** Tints a view: an ImageView's image, any other view's background. */
    public static void setTint(View view, int color) {
        if (view instanceof ImageView) {
            tintImage((ImageView) view, color);
        } else {
            tintBackground(view, color);
        }
    }

    public static void tintBackground(View view, int color) {
        if (view != null) {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
        }
    }

    public static void tintImage(ImageView view, int color) {
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void applyStyle(View view, int styleResId) {
        if (view instanceof TextView) {
            TextViewCompat.setTextAppearance((TextView) view, styleResId);
        }
    }

    public static int dpToPx(double dp) {
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The dimension in pixels. */
    public static float getDimension(Context context, int dimenResId) {
        return context.getResources().getDimension(dimenResId);
    }

    /** The dimension in scaled pixels (sp), as TextView.setTextSize(float) takes it. */
    public static float getDimensionSp(Context context, int dimenResId) {
        return context.getResources().getDimension(dimenResId) / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /** Sets the left and right margins of the binding's root to a share of the screen width (a float dimension, 0.05 = 5 %). */
    public static void applyMarginPercent(ViewDataBinding binding, int dimenResId) {
        View root = binding != null ? binding.getRoot() : null;
        if (root == null || !(root.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        int margin = Math.round(ResourceDimens.getFloat(dimenResId) * DeviceUtil.getDisplayMetrics().widthPixels);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        root.setLayoutParams(params);
    }
}
