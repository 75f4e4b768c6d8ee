package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideRequests;

import java.util.List;

/**
 * ArrayAdapter base for adapters that lay items out in cells: binds a TableRow's name, alternative
 * text and image into a cell frame (tagged with its row, so the click listener can find it) and
 * offers the hooks subclasses tune.
 */
public class BaseCellAdapter<T> extends ArrayAdapter<T> {

    /** Image request manager given by the fragment; cells load their images through it. */
    protected GlideRequests imageRequests = null;

    protected View.OnClickListener clickListener = null;

    private int lastAnimatedPosition = -1;

    public BaseCellAdapter(Context context, AbsListView absListView, View.OnClickListener clickListener,
                           GlideRequests imageRequests, int rowLayoutResId, List<T> items) {
        super(context, rowLayoutResId, items);
        this.clickListener = clickListener;
        this.imageRequests = imageRequests;

        if (absListView instanceof ListView) {
            ListView listView = (ListView) absListView;
            if (!isDividerVisible()) {
                listView.setDivider(null);
                listView.setDividerHeight(0);
            }
            listView.setHeaderDividersEnabled(isHeaderEnabled());
        }
    }

    protected void bindCell(int position, View cellFrame, T dataObject) {
        if (!(dataObject instanceof TableRow)) {
            return;
        }
        TableRow row = (TableRow) dataObject;
        cellFrame.setTag(row);

        ViewUtil.setText(cellFrame, R.id.row_name, row.getName(), true);
        ViewUtil.setText(cellFrame, R.id.row_alt, row.getAlternative(), true);

        ImageView imageView = (ImageView) cellFrame.findViewById(R.id.row_thumbnail);
        ImageSet.ImageSpec imageSpec = null;
        if (imageView != null) {
            // A fixed-size cell asks for an image of its own size once laid out; otherwise the
            // screen width at the adapter's aspect ratio.
            int width = DeviceUtil.getDisplayMetrics().widthPixels;
            int height = (isCellSizeFixed() && cellFrame.getHeight() > 0) ? cellFrame.getHeight() : (int) (width / getAspectRatio());
            imageSpec = row.getOptimalImageSpec(width, height, null);
        }
        bindCellImage(position, cellFrame, imageView, imageSpec, imageSpec != null && imageSpec.url != null);

        // Cells animate in the first time their position is shown.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            if (getEnterAnimation() != 0) {
                cellFrame.startAnimation(AnimationUtils.loadAnimation(getContext(), getEnterAnimation()));
            }
        }
    }

    protected void bindCellImage(int position, View cellFrame, ImageView imageView, ImageSet.ImageSpec imageSpec, boolean hasUrl) {
        if (imageView == null) {
            return;
        }
        if (hasUrl && imageSpec != null && imageSpec.url != null) {
            int color = (imageSpec.color != null) ? ColorUtils.parseColor(imageSpec.color) : Color.GRAY;
            LogoLoader.load(imageRequests, cellFrame, getLoaderWidth(), getLoaderHeight(), color);
            loadCellImage(position, imageView, imageSpec.url.toString());
        } else {
            imageRequests.clear(imageView);
            imageView.setImageDrawable(null);
        }
        LogoLoader.setVisibility(cellFrame, hasUrl ? View.VISIBLE : View.GONE);
    }

    protected void loadCellImage(int position, ImageView imageView, String imageUrl) {
        imageRequests.load(imageUrl).centerCrop().into(imageView);
    }

    protected int getDimensionPx(int dimenResId) {
        return getContext().getResources().getDimensionPixelSize(dimenResId);
    }

    @Override
    public boolean hasStableIds() {
        return hasStableCellIds();
    }

    /** Animation resource played when a cell is first shown; 0 for none. */
    protected int getEnterAnimation() {
        return 0;
    }

    protected boolean isDividerVisible() {
        return true;
    }

    protected boolean hasStableCellIds() {
        return false;
    }

    protected boolean isCellSizeFixed() {
        return false;
    }

    protected boolean isHeaderEnabled() {
        return true;
    }

    /** Size of the logo placeholder shown while a cell's image loads. */
    protected int getLoaderWidth() {
        return 0;
    }

    protected int getLoaderHeight() {
        return 0;
    }

    /** Width over height of a cell image. */
    protected float getAspectRatio() {
        return 16f / 9f;
    }
}
