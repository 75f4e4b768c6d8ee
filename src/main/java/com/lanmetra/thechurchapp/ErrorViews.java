package com.lanmetra.thechurchapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_6G7TV3.R;

/**
 * Fills an error view (layout "error": title, body, imageView) and shows it.
 */
public class ErrorViews {
    public static void show(View errorView, int iconRes, int titleRes, int textRes) {
        View title = errorView.findViewById(R.id.title);
        View body = errorView.findViewById(R.id.body);
        View image = errorView.findViewById(R.id.imageView);
        if (title instanceof TextView) {
            ((TextView) title).setText(titleRes);
        }
        if (body instanceof TextView) {
            ((TextView) body).setText(textRes);
        }
        if (image instanceof ImageView) {
            image.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);
            if (iconRes != 0) {
                ((ImageView) image).setImageResource(iconRes);
            }
        }
        errorView.setVisibility(View.VISIBLE);
    }
}
