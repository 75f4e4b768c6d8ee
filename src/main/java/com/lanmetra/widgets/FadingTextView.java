package com.lanmetra.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/** A one-line text view whose text fades out at its edge instead of being cut or ellipsized. */
public class FadingTextView extends AppCompatTextView {
    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(null);
        setHorizontalFadingEdgeEnabled(true);
    }
}
