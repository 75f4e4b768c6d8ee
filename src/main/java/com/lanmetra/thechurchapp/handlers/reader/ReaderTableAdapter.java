/*
 * Configures the drawer's table adapter with one cell type in a one-cell group, no header, cell
 * padding taken from a dimension, and image binding that always treats the image as having a URL.
 * After each cell bind it reports the cell to an ItemClickListener, which the fragment uses to
 * restyle the cell by its read and selection state.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.image.GlideRequests;

import java.util.List;

public class ReaderTableAdapter<T> extends TableAdapter<T> {


    /**
     * Called on every bind, not on taps, despite the interface name.
     */
    private ItemClickListener itemClickListener = null;

    public interface ItemClickListener {
        void onItemClick(int position, View view, TableRow row);
    }

    public ReaderTableAdapter(Context context, AbsListView listView, View.OnClickListener cellClickListener, GlideRequests imageRequests, int columnCount, List<T> tableRows) {
        super(context, listView, cellClickListener, imageRequests, columnCount, tableRows);
    }

    @Override
    protected void bindCellImage(int position, final View cellFrame, final ImageView imageView, ImageSet.ImageSpec spec, final boolean hasUrl) {
        // The caller's flag is ignored; cells are always bound as if the image had a URL.
        super.bindCellImage(position, cellFrame, imageView, spec, true);
    }

    @Override
    protected void bindCell(int position, View cell, T tableRow) {
        super.bindCell(position, cell, tableRow);
        // Null rows are skipped. The cast requires T to be TableRow or a subtype of it.
        if (tableRow != null && itemClickListener != null) {
            itemClickListener.onItemClick(position, cell, (TableRow) tableRow);
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected int getCellPadding() {
        return getDimensionPx(R.dimen.table_drawer_menu_content_margin);
    }

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }

    @Override
    protected CellType[] getCellSpecs() {
        // Built once on first use and cached in the inherited field.
        if (cellSpecs == null) {
            cellSpecs = new CellType[] {
                    new CellType(R.layout.reader_post_cell, 10)
            };
        }
        return cellSpecs;
    }

    @Override
    protected CellGroup[] getCellGroups() {
        if (cellGroups == null) {
            // One cell per group, with the group height taken from the reader post cell height
            // dimension.
            cellGroups = new CellGroup[] { new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_post_cell_height) };
        }
        return cellGroups;
    }
}
