package com.lanmetra.thechurchapp.handlers.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.PlayerController;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.SharingData;

import java.util.ArrayList;

/**
 * A playlist read from the feed ("playlist"): its items and sharing data. Opening it plays it on
 * the media screen.
 */
public class PlaylistHandler extends ContentHandler {
    @Expose
    public ArrayList<PlaylistItem> items;
    @Expose
    public SharingData sharingData;
    /** Set for a playlist of downloaded items, which plays in the player's offline mode. */
    public boolean offline;

    /**
     * The handler of the playlist the player holds (an empty one when it holds none).
     */
    public static PlaylistHandler createHandlerForLoadedPlaylist() {
        PlaylistHandler playlist = PlayerController.getInstance().getCurrentPlaylist();
        return playlist != null ? playlist : new PlaylistHandler();
    }

    /**
     * Opens the media screen.
     */
    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, MediaActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Null when the playlist has nothing to share.
     */
    public Intent getShareIntent() {
        return sharingData != null ? sharingData.createIntent() : null;
    }

    /**
     * Loads this playlist into the player, starts playback and opens the media screen. A playlist
     * given by its feed is loaded first.
     */
    @Override
    public void navigate(final Context context) {
        if (items == null) {
            loadListener = new LoadListener() {
                @Override
                public void onLoadFinished(ContentHandler handler, boolean success) {
                    loadListener = null;
                    if (success && items != null) {
                        navigate(context);
                    } else {
                        Toast.makeText(context, R.string.error_default_title, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            loadData();
            return;
        }
        if (items.isEmpty()) {
            return;
        }
        PlaylistLibrary.applyDownloadStates(items);
        PlayerController.getInstance().loadPlaylist(this);
        PlayerController.getInstance().offlineMode = offline;
        PlayerController.getInstance().play();
        context.startActivity(getIntent(context));
    }
}
