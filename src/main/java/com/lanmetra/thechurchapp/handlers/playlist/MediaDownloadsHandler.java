/*
 * Rebuilds the downloads table each time its fragment is created, using the library's items whose
 * download is complete. Each row wraps one item in an offline playlist of its own, so opening a
 * row plays that track alone.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.support.v4.app.Fragment;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;

import java.util.ArrayList;

/**
 * The "mediaDownloads" screen: a table of the library's downloaded items; a row plays its item.
 */
public class MediaDownloadsHandler extends TableHandler {

    @Override
    public Fragment createFragment() {
        if (title == null) {
            title = TheChurchApp.getAppContext().getString(R.string.media_downloads_title);
        }
        // The list is replaced rather than appended to, so items that have left the library since
        // the last call drop out.
        tableRows = new ArrayList<TableRow>();
        for (PlaylistItem item : PlaylistLibrary.getItems()) {
            if (!item.isDownloadComplete()) {
                continue;
            }
            PlaylistHandler playlist = new PlaylistHandler();
            playlist.title = item.appTitle;
            playlist.offline = true;
            playlist.items = new ArrayList<PlaylistItem>();
            playlist.items.add(item);
            TableRow row = new TableRow();
            row.name = item.title;
            row.alternative = item.artist;
            row.handler = playlist;
            tableRows.add(row);
        }
        // The rows are built locally, so the table is marked complete before the base class makes
        // its fragment.
        dataState = DataState.DOWNLOAD_COMPLETE;
        return super.createFragment();
    }
}
