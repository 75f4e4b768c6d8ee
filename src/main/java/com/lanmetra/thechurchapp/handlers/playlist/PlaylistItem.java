/*
 * Holds one track as read from JSON and answers questions about it: its identity for matching
 * against the library, which media entry carries audio or video, the text lines to show, and
 * whether its download is complete.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.s_6G7TV3.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One track of a playlist: its texts, its media (audio, video, captions) and its download state.
 */
public class PlaylistItem {

    /**
     * UNKNOWN is the default until the library applies states. ONLINE_FILE marks tracks the
     * library does not hold, and a download moves through PENDING and IN_PROGRESS to COMPLETE.
     */
    public enum DownloadState {
        UNKNOWN, ONLINE_FILE, DOWNLOAD_PENDING, DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETE
    }

    @Expose
    public String id;
    @Expose
    public String appTitle;
    @Expose
    public String title;
    @Expose
    public String artist;
    @Expose
    public String subtitle;
    /** Title, subtitle and a third line, as the notification shows them. */
    @Expose
    public List<String> text;
    @Expose
    public List<MediaItem> media;
    @Expose
    public Date date;
    @Expose
    public int lastPlayedPosition;
    @Expose
    public PlayTrackingData playTrackingData;
    @Expose
    public List<String> alternativeRows;
    @Expose
    public DownloadState downloadState = DownloadState.UNKNOWN;
    @Expose
    public String downloadedFilePath;

    /**
     * The item's id, or for a track saved without one, the server id of its first media.
     */
    public String getId() {
        // Example: a null id with media [a, b] gives a.sapId. A null id with no media gives null,
        // and such an item then matches nothing.
        if (id != null || media == null || media.isEmpty()) {
            return id;
        }
        return media.get(0).sapId;
    }

    /**
     * A null id never matches, not even an item whose own id is also null.
     */
    public boolean matches(String itemId) {
        return itemId != null && itemId.equals(getId());
    }

    public boolean matches(PlaylistItem item) {
        return item != null && matches(item.getId());
    }

    /**
     * Afterwards media.get(0) exists; an existing non-empty list is kept as it is.
     */
    public void ensureMediaSetHasAtLeastOneItem() {
        if (media == null) {
            media = new ArrayList<MediaItem>();
        }
        if (media.isEmpty()) {
            media.add(new MediaItem());
        }
    }

    /**
     * The first entry with the format wins; a null or empty list gives null.
     */
    private MediaItem getMediaItem(MediaFormat format) {
        if (media != null) {
            for (MediaItem item : media) {
                if (item.format == format) {
                    return item;
                }
            }
        }
        return null;
    }

    public MediaItem getAudioMediaItem() {
        return getMediaItem(MediaFormat.AUDIO);
    }

    public MediaItem getVideoMediaItem() {
        return getMediaItem(MediaFormat.VIDEO);
    }

    public String getAudioMediaItemImageDownloadPath() {
        MediaItem item = getAudioMediaItem();
        return item != null ? item.imageDownloadPath : null;
    }

    public String getSubtitle() {
        return subtitle != null ? subtitle : artist;
    }

    public List<String> getTextArray() {
        if (text != null) {
            return text;
        }
        // Example: title "A" with no subtitle and artist "B" gives ["A","B"]. With neither, the
        // result is just ["A"], which holds null if the title is null.
        return getSubtitle() != null ? Arrays.asList(title, getSubtitle()) : Arrays.asList(title);
    }

    public boolean isDownloadComplete() {
        return downloadState == DownloadState.DOWNLOAD_COMPLETE;
    }

    public void showToastUnableToDownload() {
        Context context = TheChurchApp.getAppContext();
        // An untitled item is named by a fallback string inside the same message.
        String name = title != null ? title : context.getString(R.string.toast_unable_to_download_item);
        Toast.makeText(context, context.getString(R.string.toast_unable_to_download, name), Toast.LENGTH_SHORT).show();
    }
}
