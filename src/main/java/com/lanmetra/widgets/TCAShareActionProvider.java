package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.SharingData;

/** The share item of an options menu: offers the SharingData to the apps that take text, and tells a listener. */
public class TCAShareActionProvider extends ShareActionProvider {
    public interface ShareListener {
        void onShare();
    }

    public TCAShareActionProvider(Context context) {
        super(context);
    }

    /** Puts the share item (menuitem_share) in the menu, shown only when there is something to share. */
    public static void setup(Activity activity, Menu menu, SharingData data, ShareListener listener) {
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.menuitem_share);
        if (item == null) {
            item = menu.add(Menu.NONE, R.id.menuitem_share, Menu.NONE, R.string.button_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        boolean shareable = data != null && data.hasContent();
        item.setVisible(shareable);
        if (shareable) {
            setupMenuItem(activity, item, data, listener);
        }
    }

    /**
     * Shown as an action the item lists the share targets; tapped in the overflow it opens the system
     * chooser. Either way the listener (may be null) hears of it.
     */
    public static void setupMenuItem(final Activity activity, MenuItem item, SharingData data, final ShareListener listener) {
        final Intent intent = data.createIntent();
        TCAShareActionProvider provider = new TCAShareActionProvider(activity);
        provider.setShareIntent(intent);
        provider.setOnShareTargetSelectedListener(new OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent target) {
                if (listener != null) {
                    listener.onShare();
                }
                return false;
            }
        });
        MenuItemCompat.setActionProvider(item, provider);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (listener != null) {
                    listener.onShare();
                }
                activity.startActivity(Intent.createChooser(intent, menuItem.getTitle()));
                return true;
            }
        });
    }
}
