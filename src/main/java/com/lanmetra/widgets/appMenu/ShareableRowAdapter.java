/*
 * Turns a list of menu rows into views, each with a tinted icon, a name, a selection highlight and
 * an optional share button. The constructor first drops rows that need a network type other than
 * the current one, then picks the accent and highlight colors. bindRow reads those colors for
 * every row it draws. Each row's sharing data and the network state decide whether its share
 * button is shown, and tapping the button starts a share chooser from the hosting activity.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideRequests;

import java.util.List;

/**
 * Row adapter for showing menu items and associated sharing information and controls alongside.
 */
public class ShareableRowAdapter<T> extends TableRowAdapter<T> {
    /**
     * Used for resource lookups and as the activity that launches share intents, so it must be an
     * AppCompatActivity by the time a row is bound.
     */
    private Context context = null;
    /**
     * Both colors stay white until resolveColors replaces them at the end of construction.
     */
    private int accentColor = Color.WHITE;
    private int selectedColor = Color.WHITE;

    public ShareableRowAdapter(Context context, GlideRequests imageRequests, int resourceId, List<T> rows) {
        super(context, imageRequests, resourceId, rows);
        this.context = context;

        // Filtering runs before colors are resolved and before any row is bound, so removed rows
        // never reach bindRow.
        removeUnavailableRows();
        resolveColors();
    }

    /**
     * Returns null when there is nothing to share or no network is available; bindShareButton
     * treats null as the signal to hide the button.
     */
    private Intent createShareIntent(SharingData data) {
        Intent shareIntent = null;
        if (data != null && NetworkUtils.isNetworkAvailable()) {
            shareIntent = Intent.createChooser(data.createIntent(), "Share via");
        }

        return shareIntent;
    }

    /**
     * A selected row gets the highlight color on its indicator and full opacity, and any other row
     * gets a transparent indicator. Missing child views are skipped.
     */
    private void setRowSelected(View view, boolean isSelected) {
        if (view == null) {
            return;
        }

        View selectedIndicator = view.findViewById(R.id.row_selected_indicator);
        if (selectedIndicator != null) {
            selectedIndicator.setBackgroundColor(isSelected ? selectedColor : ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.transparent));
        }

        View target = view.findViewById(R.id.row_alpha);
        ViewUtil.setAlpha(target, isSelected ? 1.0f : 0.55f);
    }

    /**
     * Sets up the share button according to the row's sharing data.
     */
    private void bindShareButton(TableRow row, ImageButton shareButton, int targetSize) {
        SharingData sharingData = row.getSharingData();
        // This cast throws ClassCastException if the adapter was built with a context that is not
        // an AppCompatActivity.
        final AppCompatActivity activity = (AppCompatActivity) context;
        final Intent shareIntent = createShareIntent(sharingData);

        if (shareIntent != null) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setImageResource(R.drawable.appmenu_button_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(shareIntent);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so rows with and without
            // sharing stay aligned.
            shareButton.setVisibility(View.INVISIBLE);
        }

        // The tint is applied whether or not the button is shown.
        ViewUtil.tintImage(shareButton, accentColor);
    }

    /**
     * Filters out menu items whose required network type doesn't match the
     * current one.
     */
    private void removeUnavailableRows() {
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        // Walks from the last index down, so removing an item never shifts the positions still to
        // be visited.
        for (int i = this.getCount() - 1; i >= 0; i--) {
            T item = this.getItem(i);
            TableRow menuItem = (TableRow) item;
            // Every item is cast to TableRow here, so a list holding other item types fails during
            // construction. A row is kept only if it accepts Any network or exactly the current
            // type.
            if (menuItem.requireNetwork != NetworkUtils.NetworkType.Any && menuItem.requireNetwork != networkType) {
                remove(item);
            }
        }
    }

    /**
     * Sets up View colors based on the site brand palettes and the accent color
     * chosen for the menu.
     */
    private void resolveColors() {
        // The primary accent colors the text, icons and share button. The palette's primary color
        // serves only as the reference the highlight must contrast with.
        ColorPalette menuPalette = ApplicationInstance.getSideMenuThemePalette();
        accentColor = ColorUtils.parseColor(menuPalette.primaryAccent);
        int menuPrimary = ColorUtils.parseColor(menuPalette.primary);

        // Use the tint color to decide how to highlight selected menu item.
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        int tempColor = app.getTintColor();
        // The highlight color falls back in order: the app tint, then white, then black. For
        // example, if the tint lacks contrast with the menu primary but white has it, the
        // highlight becomes white. Black is chosen without checking its contrast.
        if (!ColorUtils.hasContrast(tempColor, menuPrimary)) {
            tempColor = Color.WHITE;
            if (!ColorUtils.hasContrast(tempColor, menuPrimary)) {
                tempColor = Color.BLACK;
            }
        }

        selectedColor = tempColor;
    }

    @Override
    protected void bindRow(int position, View view, T item) {
        // Items that are not TableRow leave the recycled view unchanged, so it keeps whatever it
        // last showed.
        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;
        if (row == null) {
            row = new TableRow();
        }

        // This pixel size both selects the best image key for the icon and sizes the loaded,
        // accent-tinted image.
        int size = context.getResources().getDimensionPixelSize(R.dimen.app_menu_row_indicator_size);
        ImageView imageView = (ImageView) view.findViewById(R.id.row_indicator);
        ImageButton shareButton = (ImageButton) view.findViewById(R.id.row_secondary_action);

        // let's apply the color for the row indicator icon...
        String optimalKey = row.getOptimalKey(size, 0, null);
        ImageLoader.loadTintedImage(imageLoader, imageView, size, accentColor, optimalKey);

        // now set the row text
        ViewUtil.setText(view, R.id.row_name, row.getName(), true);
        ViewUtil.setTextColor(view, R.id.row_name, accentColor);

        // Only the row whose position equals selectedPosition is drawn selected; every other row is
        // dimmed to 0.55 alpha.
        setRowSelected(view, position == selectedPosition);

        // Binding the button on every call replaces its click listener, so a recycled view
        // launches only this row's share intent.
        bindShareButton(row, shareButton, size);
    }
}
