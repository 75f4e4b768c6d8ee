/*
 * Shows PopupListItems as rows of a focusable PopupWindow dropped below an anchor view. The items
 * list is the model, and the LinearLayout is rebuilt from it after every add or clear, at showAt,
 * and after a click the listener accepts. Changes made directly on an item therefore show only at
 * the next of these.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmetra.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu of PopupListItems shown under an anchor view. A tap on an entry goes to the listener;
 * when the listener answers true the entry changed in place and the list stays open, redrawn, else it closes.
 */
public class PopupList {
    public interface Listener {
        boolean onItemClick(PopupList popupList, PopupListItem item);
    }

    private final Context context;
    private final int gravity;
    /**
     * Rows are never edited one by one: each refresh builds them all again from this list.
     */
    private final List<PopupListItem> items = new ArrayList<>();
    private final LinearLayout list;
    private final PopupWindow window;
    private Listener listener;
    /**
     * In pixels, and read only when showAt places the window.
     */
    private int verticalOffset;

    public PopupList(Context context, int width, int gravity) {
        this.context = context;
        this.gravity = gravity;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.rgb(0x30, 0x30, 0x32));
        // The third argument makes the window focusable; the width is taken in pixels as given,
        // and the height follows the rows.
        window = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap outside the window closes it without any call to the listener.
        window.setOutsideTouchable(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVerticalOffset(int offset) {
        verticalOffset = offset;
    }

    public void addItem(PopupListItem item) {
        items.add(item);
        // Every add rebuilds all rows, so n adds build 1 + 2 + ... + n rows in all.
        refresh();
    }

    public void clearItems() {
        items.clear();
        refresh();
    }

    public int getItemCount() {
        return items.size();
    }

    public PopupListItem getItem(int index) {
        return items.get(index);
    }

    public void showAt(View anchor) {
        // Rebuilding first picks up any setActive, text or icon change made on an item since the
        // last refresh.
        refresh();
        // The popup sits under the anchor, shifted down by the offset and aligned by the gravity
        // given at construction.
        window.showAsDropDown(anchor, 0, verticalOffset, gravity);
    }

    public void dismiss() {
        window.dismiss();
    }

    /** Rebuilds the rows from the items: icon and text, active entries in full white, others dimmed. */
    private void refresh() {
        // Removing the old rows first keeps each item to a single row.
        list.removeAllViews();
        // The same 12 dp, converted once, pads all four sides and separates the icon from the
        // text.
        int padding = ViewUtil.dpToPx(12.0);
        for (final PopupListItem item : items) {
            TextView row = new TextView(context);
            row.setId(item.getId());
            // A text id of 0 means no text, so setText is skipped and the row shows only its icon.
            if (item.getTextResId() != 0) {
                row.setText(item.getTextResId());
            }
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
            row.setCompoundDrawablePadding(padding);
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(Color.WHITE);
            // Inactive rows are only drawn at half alpha; they still take clicks.
            row.setAlpha(item.isActive() ? 1f : 0.5f);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup stays open only when a listener exists and answers true. With no
                    // listener, or an answer of false, it closes.
                    if (listener != null && listener.onItemClick(PopupList.this, item)) {
                        refresh();
                    } else {
                        dismiss();
                    }
                }
            });
            list.addView(row);
        }
    }
}
