/* Stand-in for the media engine's subtitle view: shows the text of the current cues. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.exoplayer2.i.b_2;

import java.util.ArrayList;
import java.util.List;

public class SubtitleView extends TextView {
    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    /** Default style: white text with a dark shadow. */
    public void b() {
        setTextColor(Color.WHITE);
        setShadowLayer(4, 0, 0, Color.BLACK);
    }

    /** Default text size. */
    public void a() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    public void a(List<b_2> cues) {
        List<CharSequence> lines = new ArrayList<>();
        if (cues != null) {
            for (b_2 cue : cues) {
                lines.add(cue.a);
            }
        }
        setText(TextUtils.join("\n", lines));
    }
}
