package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.Utils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideRequests;

import java.util.Arrays;
import java.util.List;

/**
 * Row adapter for lists of the user's own items (notes): rows show their title and date, and can
 * be selected, with one `selected` flag per position. The constructor does not notify, because
 * subclasses may set up `selected` after it.
 */
public class InboxAdapter<T> extends TableRowAdapter<T> {
    protected boolean[] selected;

    public InboxAdapter(Context context, GlideRequests imageRequests, int resource, List<T> objects) {
        super(context, imageRequests, resource, objects);
    }

    @Override
    protected void bindRow(int position, View view, T t) {
        bindView(position, view, t);
    }

    protected void bindView(int position, View view, T item) {
        super.bindRow(position, view, item);
        if (item instanceof TableRow) {
            TableRow row = (TableRow) item;
            ViewUtil.setText(view, R.id.row_date, row.getDate() != null ? Utils.formatDate(row.getDate(), true) : null, true);
        }
    }

    protected int getDimensionPx(int resId) {
        return getDimenPixels(resId);
    }

    public int getSelectedCount() {
        int count = 0;
        for (boolean b : selected) {
            if (b) {
                count++;
            }
        }
        return count;
    }

    public boolean isSelectionMode() {
        return getSelectedCount() > 0;
    }

    /**
     * Ends the action mode and clears the selection. The field is cleared before finish(), so the
     * mode's destroy callback does not finish it again.
     */
    public void resetSelectionMode() {
        if (actionMode != null) {
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
        if (getSelectedCount() > 0) {
            Arrays.fill(selected, false);
            notifyDataSetChanged();
        }
    }
}
