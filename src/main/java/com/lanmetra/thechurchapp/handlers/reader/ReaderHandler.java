package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A table of posts shown as a reader grid. Remembers which posts were read; saveReadState keeps
 * that in the app's preferences, per reader feed, across app starts.
 */
public class ReaderHandler extends TableHandler {

    private static final String PREFERENCES = "reader_read_state";

    /** Index in tableRows of the post being read; -1 until one is chosen. */
    public int selectedIndex = -1;

    private Set<String> readItems = null;

    @Override
    public Fragment createFragment() {
        return new TableFragment(this);
    }

    public boolean isItemRead(TableRow row) {
        return row != null && getReadItems().contains(keyOf(row));
    }

    public void setItemRead(TableRow row) {
        if (row != null) {
            getReadItems().add(keyOf(row));
        }
    }

    public void saveReadState() {
        getPreferences().edit().putStringSet(getStateKey(), new HashSet<>(getReadItems())).apply();
    }

    private Set<String> getReadItems() {
        if (readItems == null) {
            readItems = new HashSet<>(getPreferences().getStringSet(getStateKey(), Collections.<String>emptySet()));
        }
        return readItems;
    }

    /** A post is known by its own feed, or by its name when it has none. */
    private static String keyOf(TableRow row) {
        ContentHandler handler = row.getHandler();
        return (handler != null && handler.getFeedSource() != null) ? handler.getFeedSource() : String.valueOf(row.getName());
    }

    private String getStateKey() {
        return String.valueOf(getFeedSource());
    }

    private static SharedPreferences getPreferences() {
        return TheChurchApp.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
