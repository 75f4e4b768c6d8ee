/*
 * Binds table-row items into list row views. getView reuses or inflates a row, then bindRow sets
 * the row's tag and its name and alternative text before bindRowStyle does the visual work.
 * bindRowStyle picks one style per row (image thumbnail, position label, date, none or default)
 * and, from that choice, sets the thumbnail, position text, month and day, the colour of the logo
 * loader and indicator, and the row indicator. Protected hooks for enabled styles, name
 * visibility, thumbnail size, colours, overlay alpha and shadow let subclasses change the outcome.
 * A checked-items array and an action mode support counting checked rows and clearing the
 * selection.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.RowStyle;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageSizeHelper;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideRequests;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class TableRowAdapter<T> extends ArrayAdapter<T>
{
    public int selectedPosition = 0;
    protected ActionMode actionMode = null;
    /**
     * One flag per item. getCheckedCount iterates it and needs it to be non-null.
     */
    protected boolean[] checkedItems;

    /**
     * A Glide request manager used both to load thumbnails and to clear them from recycled rows.
     */
    protected GlideRequests imageLoader = null;
    /**
     * The same row layout is handed to ArrayAdapter and used by getView to inflate new rows.
     */
    protected int layoutResId;

    public TableRowAdapter(Context context, GlideRequests imageLoader, int layoutResId, List<T> list)
    {
        super(context, layoutResId, list);

        this.imageLoader = imageLoader;
        this.layoutResId = layoutResId;
    }

    /**
     * imageFound alone decides whether the thumbnail is loaded or cleared; a row layout without a
     * thumbnail view loads nothing. Clearing stops a recycled row from showing the previous row's
     * image.
     */
    protected void bindThumbnail(int position, View view, ImageView image, ImageSet.ImageSpec imageSpec, boolean imageFound)
    {
        // The URL is null when the spec or its URL is missing. bindRowStyle passes imageFound true
        // only when the URL exists.
        String url = imageSpec != null && imageSpec.url != null ? imageSpec.url.toString() : null;

        if (imageFound && image != null)
        {
            loadThumbnailUrl(position, image, url);
        }
        else
        {
            if (image != null)
            {
                imageLoader.clear(image);
            }
        }

        // bindRowStyle sets this visibility again after this call, so its value is the one that
        // stays.
        LogoLoader.setVisibility(view, imageFound ? View.VISIBLE : View.GONE);
    }

    /**
     * Items that aren't TableRow objects are not bound at all. Their view keeps whatever a
     * recycled row last showed, including its tag.
     */
    protected void bindRow(int position, View view, T t)
    {
        TableRow row = null;
        if (t instanceof TableRow)
        {
            row = (TableRow) t;
        }
        else
        {
            return;
        }

        if (row == null)
        {
            row = new TableRow();
        }

        // The tag is what TableFeaturedFragment.isClickAllowed checks for before accepting a
        // click.
        view.setTag(row);

        // The name shows unless a subclass overrides isNameVisible.
        ViewUtil.setText(view, R.id.row_name, row.getName(), isNameVisible());
        ViewUtil.setText(view, R.id.row_alt, row.getAlternative(), true);

        // The style returned by bindRowStyle is not used here.
        bindRowStyle(position, view, t);
    }

    protected void loadThumbnailUrl(int position, ImageView image, String url)
    {
        // Subclasses can override this to change how a thumbnail URL is loaded. This default crops
        // to fill the view and cross-fades over 400 ms.
        imageLoader.load(url).centerCrop().transition(DrawableTransitionOptions.withCrossFade(400)).into(image);
    }

    public void replaceItems(List<T> items)
    {
        // Replaces the contents rather than appending. Afterwards, the adapter holds exactly the
        // given items in order, which must not be null.
        this.clear();
        this.addAll(items);
        this.notifyDataSetChanged();
    }

    protected boolean isNameVisible()
    {
        return true;
    }

    protected boolean shouldShowStyle(RowStyle style)
    {
        // The colour indicator turns transparent for POSITION, DATE and NONE rows.
        return style == RowStyle.DEFAULT || style == RowStyle.IMAGE;
    }

    protected int getDimenPixels(int resId)
    {
        // The float dimension is truncated, so 56.7 px becomes 56.
        return (int) getContext().getResources().getDimension(resId);
    }

    protected RowStyle bindRowStyle(int position, View view, T t)
    {
        TableRow row = null;
        if (t instanceof TableRow)
        {
            row = (TableRow) t;
        }
        else
        {
            return RowStyle.NONE;
        }

        // what style we end up using
        RowStyle style = RowStyle.DEFAULT;

        // determine optimal image size (using standard image size)
        ImageView image = (ImageView) view.findViewById(R.id.row_thumbnail);
        // Uses layout-param sizes, not measured sizes, so it works before the row has been laid
        // out; a layout without a thumbnail leaves the size to the helper.
        Point thumbSize = image != null ? new Point(image.getLayoutParams().width, image.getLayoutParams().height) : null;
        // The layout-param size feeds the helper. Its result must not be null, since x and y are
        // read next to choose the image spec.
        Point placeholderSize = ImageSizeHelper.getInstance().getOptimalSize(thumbSize);
        ImageSet.ImageSpec imageSpec = row.getOptimalImageSpec(placeholderSize.x, placeholderSize.y, null);

        // determine label to show
        if (imageSpec != null && imageSpec.url != null)
        {
            // IMAGE wins whenever a URL exists, whatever isStyleEnabled says. Otherwise POSITION,
            // DATE and NONE are tried in that order, each only if enabled. With the default hook
            // enabling everything, a row with no image, position or date becomes NONE, never
            // DEFAULT.
            style = RowStyle.IMAGE;
        }
        else if (!StringUtil.isEmpty(row.getPosition()) && isStyleEnabled(RowStyle.POSITION))
        {
            style = RowStyle.POSITION;
        }
        else if (row.getDate() != null && isStyleEnabled(RowStyle.DATE))
        {
            style = RowStyle.DATE;
        }
        else if (isStyleEnabled(RowStyle.NONE))
        {
            style = RowStyle.NONE;
        }

        // stop/reset all animations
        if (image != null)
        {
            if (image.getAnimation() != null)
            {
                // Cancelling and resetting the animation keeps a recycled row from continuing an
                // animation started for the previous item.
                image.getAnimation().cancel();
                image.getAnimation().reset();
            }

            image.clearAnimation();
        }

        // thumbnail
        bindThumbnail(position, view, image, imageSpec, style == RowStyle.IMAGE);

        // thumbnail shadow
        ViewUtil.setVisible(view.findViewById(R.id.row_thumbnail_shadow), style == RowStyle.IMAGE);

        // position
        TextView positionView = (TextView) view.findViewById(R.id.row_position);
        if (positionView != null)
        {
            if (style == RowStyle.POSITION)
            {
                positionView.setText(row.getPosition());
                positionView.setVisibility(View.VISIBLE);

                int textRes = R.dimen.table_row_indicator_position_text_size;
                // Positions of three or more characters, such as "100", get the smaller text on
                // phones. Tablets keep the standard size.
                if (row.getPosition().length() > 2 && !DeviceUtil.isTablet())
                {
                    textRes = R.dimen.table_row_indicator_position_text_size_small;
                }
                // setTextSize takes scaled pixels, so the dimension is converted to sp first.
                positionView.setTextSize(ViewUtil.getDimensionSp(getContext(), textRes));
            }
            else
            {
                // A row not in POSITION style hides the label, so a recycled row never shows an
                // old position.
                positionView.setVisibility(View.GONE);
            }
        }

        // date
        String month = null;
        String day = null;
        if (style == RowStyle.DATE)
        {
            // MMM gives the abbreviated month name in the default locale, upper-cased next. d
            // gives the day of the month without a leading zero.
            SimpleDateFormat format = new SimpleDateFormat();
            format.applyPattern("MMM");
            month = format.format(row.getDate()).toUpperCase();

            format.applyPattern("d");
            day = format.format(row.getDate());
        }
        // Both fields are set on every bind, with null passed when the style isn't DATE.
        ViewUtil.setText(view, R.id.row_month, month, true);
        ViewUtil.setText(view, R.id.row_dayOfMonth, day, true);

        // background visibility
        boolean showStyle = style == RowStyle.DEFAULT || style == RowStyle.IMAGE;

        // whether we should colorize fully using image style
        boolean useColorizedStyle = style == RowStyle.IMAGE && imageSpec != null && imageSpec.color != null;

        // style visibility & colorization
        if (showStyle)
        {
            // A colourized image row uses the fixed average-accent resource. Every other shown
            // style falls back to the theme's block accent.
            int styleColor = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.average_color_accent);
            if (!useColorizedStyle)
            {
                styleColor = getAccentColor();
            }

            int width = getThumbnailWidth();
            int height = getThumbnailHeight();
            float alpha = getOverlayAlpha();
            boolean shadow = isShadowEnabled();

            // The overlay uses the subclass hooks for thumbnail size, alpha and shadow.
            LogoLoader.load(imageLoader, view, width, height, styleColor, alpha, shadow);
        }

        // Because this follows bindThumbnail's call, it decides the final visibility: visible for
        // both DEFAULT and IMAGE, gone otherwise.
        LogoLoader.setVisibility(view, showStyle ? View.VISIBLE : View.GONE);

        // color indicator
        View indicator = view.findViewById(getIndicatorContainerId());
        // Subclasses can point getIndicatorContainerId at another view. If no view with that id
        // exists, the indicator step is skipped.
        if (indicator != null)
        {
            int color;
            if (useColorizedStyle)
            {
                // The image spec's colour string is parsed only for IMAGE rows that have one.
                color = ColorUtils.parseColor(imageSpec.color);
            }
            else
            {
                color = getDefaultColor();
            }

            if (!shouldShowStyle(style))
            {
                // Even after a colour is computed, styles that shouldShowStyle rejects end up
                // transparent.
                color = Color.TRANSPARENT;
            }

            // support cardview
            if (indicator instanceof CardView)
            {
                ((CardView) indicator).setCardBackgroundColor(color);
            }
            else
            {
                // Plain views take the colour as their background. A CardView goes through
                // setCardBackgroundColor instead, which keeps its card styling.
                indicator.setBackgroundColor(color);
            }
        }

        // row indicator
        ViewUtil.setVisible(view.findViewById(R.id.row_indicator), style != RowStyle.NONE);

        // The chosen style is returned to callers; bindRow itself ignores it.
        return style;
    }

    protected boolean isStyleEnabled(RowStyle style)
    {
        // A hook for subclasses. Returning false for a style makes rows skip it and fall through
        // to the next one.
        return true;
    }

    protected int getThumbnailWidth()
    {
        return this.getDimenPixels(R.dimen.table_row_thumbnail_width);
    }

    protected int getThumbnailHeight()
    {
        return this.getDimenPixels(R.dimen.table_row_thumbnail_height);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (convertView == null)
        {
            // A new row is inflated only when there is no view to recycle. Otherwise the old view
            // is rebound in full.
            view = ViewUtil.inflate(layoutResId, null, getContext());
        }

        try
        {
            bindRow(position, view, getItem(position));
        }
        catch (Resources.NotFoundException e)
        {
            // A missing resource is logged, and the partly bound row is still returned, so one bad
            // row doesn't stop the list.
            Log.e("TableRowAdapter", e.toString());
        }

        return view;
    }

    protected int getDefaultColor()
    {
        // The indicator colour for rows without an image colour is the theme's block colour.
        return ColorUtils.parseColor(ApplicationInstance.getThemePalette().block);
    }

    protected int getIndicatorContainerId()
    {
        return R.id.logo_loader_container;
    }

    protected int getAccentColor()
    {
        return ColorUtils.parseColor(ApplicationInstance.getThemePalette().blockAccent);
    }

    public int getCheckedCount()
    {
        int result = 0;
        // Counts true flags: flags of true, false, true give 2.
        for (boolean b : checkedItems)
        {
            if (b)
                result += 1;
        }
        return result;
    }

    public void clearChecked()
    {
        if (actionMode != null)
        {
            ActionMode mode = actionMode;
            // The field is cleared before finish, so code run during finish sees
            // isActionModeActive as false and cannot finish the mode again.
            actionMode = null;
            mode.finish();
        }

        // The list is redrawn only when something was actually checked.
        if (getCheckedCount() > 0)
        {
            Arrays.fill(checkedItems, false);
            notifyDataSetChanged();
        }
    }

    public boolean isActionModeActive()
    {
        return actionMode != null;
    }

    protected float getOverlayAlpha()
    {
        // Overlay opacity passed to LogoLoader for shown styles. Subclasses can override it.
        return 0.7f;
    }

    protected boolean isShadowEnabled()
    {
        // Default shadow setting for the overlay. Subclasses can turn it off.
        return true;
    }
}
