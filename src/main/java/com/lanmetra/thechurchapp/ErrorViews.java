package com.lanmetra.thechurchapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_6G7TV3.R;

/**
 * Fills an error view (layout "error": title, body, imageView); a 0 icon hides the image.
 */
public class ErrorViews {
    public static void show(View errorView, int iconRes, int titleRes, int textRes) {
        ((TextView) errorView.findViewById(R.id.title)).setText(titleRes);
        ((TextView) errorView.findViewById(R.id.body)).setText(textRes);
        ImageView image = (ImageView) errorView.findViewById(R.id.imageView);
        image.setImageResource(iconRes);
        image.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);
    }
}
