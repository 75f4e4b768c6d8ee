package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.s_6G7TV3.R;

/**
 * The note editor's format bar holding the bold, italic, numbered list and bulleted list buttons. A tap
 * goes to the delegate; applyFormat shows a button selected while its format is on at the cursor.
 */
public class RichTextToolbar extends LinearLayout {
    public interface Delegate {
        void onButtonClick(int buttonId);
    }

    private static final int[] BUTTON_IDS = { R.id.button_bold, R.id.button_italic, R.id.button_numberedlist, R.id.button_bulletedlist };

    private Delegate delegate;

    public RichTextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int id : BUTTON_IDS) {
            View button = findViewById(id);
            if (button == null) {
                continue;
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.onButtonClick(v.getId());
                    }
                }
            });
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Shows the button's format as on ("true") or off (anything else). */
    public void applyFormat(int buttonId, String value) {
        View button = findViewById(buttonId);
        if (button != null) {
            button.setSelected(Boolean.parseBoolean(value));
        }
    }
}
