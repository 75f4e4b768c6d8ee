/*
 * Runs the drawer side menu from the root instance's menu rows. refresh builds a new adapter on
 * each call and marks the row that matches the given screen. setLocked combines an outside lock
 * flag, which setOpen sets on the host, with whether the list is empty. A drawer that is locked or
 * has no rows is closed and locked shut. A row tap closes the drawer and navigates, unless the
 * tapped row is already the selected one.
 */
package com.lanmetra.widgets.appMenu;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.image.GlideApp;

import java.util.ArrayList;

/**
 * The app's side menu: a drawer listing the root feed's menu rows, the row of the screen shown
 * drawn selected.
 */
public class AppMenu implements AdapterView.OnItemClickListener {
    private final AppCompatActivity activity;
    private final DrawerLayout drawer;
    private final ListView list;
    /**
     * Null until the first refresh, and setLocked counts that state as empty.
     */
    private ShareableRowAdapter<TableRow> adapter;
    /**
     * Kept so that refresh can apply the lock again once the row count has changed.
     */
    private boolean locked = false;

    public AppMenu(AppCompatActivity activity, DrawerLayout drawer, ListView list) {
        this.activity = activity;
        this.drawer = drawer;
        this.list = list;
        list.setOnItemClickListener(this);
    }

    /**
     * Tells the host of the activity whether another menu drawer is open; the side menu stays
     * closed meanwhile.
     */
    public static void setOpen(Activity activity, boolean open) {
        // Other activities have no side menu, so for them the call does nothing.
        if (activity instanceof FragmentHostActivity) {
            ((FragmentHostActivity) activity).getAppMenu().setLocked(open);
        }
    }

    /**
     * Lists the menu rows of the root feed, selecting the one whose handler is the screen's.
     */
    public void refresh(NavigationHandler screen) {
        ArrayList<TableRow> rows = new ArrayList<>();
        if (ApplicationInstance.getRootInstance().menuRows != null) {
            rows.addAll(ApplicationInstance.getRootInstance().menuRows);
        }
        adapter = new ShareableRowAdapter<>(activity, GlideApp.with(activity), R.layout.app_menu_row, rows);
        // indexOf reads the adapter field, so it has to run after the new adapter is assigned.
        adapter.selectedPosition = indexOf(screen);
        list.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getSideMenuThemePalette().primary));
        list.setAdapter(adapter);
        // Applies the stored lock again, now judged against the new row count.
        setLocked(locked);
    }

    private int indexOf(NavigationHandler screen) {
        String feed = screen instanceof ContentHandler ? ((ContentHandler) screen).getFeedSource() : null;
        // A null screen skips the loop and gives -1.
        for (int i = 0; screen != null && i < adapter.getCount(); i++) {
            ContentHandler handler = adapter.getItem(i).getHandler();
            // The first row wins if its handler is the screen itself or has the same feed source.
            // For example, a screen with feed "news" selects row 3 when row 3's handler also has
            // feed "news".
            if (handler == screen || (handler != null && feed != null && feed.equals(handler.getFeedSource()))) {
                return i;
            }
        }
        return -1;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // Before any refresh the adapter is null, so the drawer is locked closed until rows
        // arrive.
        boolean empty = adapter == null || adapter.getCount() == 0;
        if (locked || empty) {
            close();
        }
        drawer.setDrawerLockMode(locked || empty ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public boolean isOpen() {
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    public void close() {
        drawer.closeDrawer(GravityCompat.START);
    }

    public void toggle() {
        if (isOpen()) {
            close();
        } else if (drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        close();
        // Tapping the row of the current screen only closes the drawer. When no row matched (-1),
        // every tap navigates.
        if (position != adapter.selectedPosition) {
            NavigationHandler.navigate(adapter.getItem(position), activity);
        }
    }
}
