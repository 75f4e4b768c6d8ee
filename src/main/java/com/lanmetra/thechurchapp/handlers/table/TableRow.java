/*
 * Represents one table row read from the feed: the texts and date it shows, its images and sharing
 * data, the network it needs, and the content handler that opening it leads to. The getters return
 * the fields unchanged.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;

import java.util.Date;

/**
 * One row of a table, leading to its handler's screen.
 */
public class TableRow {
    @Expose
    public String name;
    @Expose
    public String alternative;
    @Expose
    public String position;
    @Expose
    public Date date;
    @Expose
    public ImageSet images;
    @Expose
    public SharingData sharingData;
    /** The network type the row needs; rows for another type are left out of the menu. */
    @Expose
    public NetworkUtils.NetworkType requireNetwork = NetworkUtils.NetworkType.Any;
    /**
     * Any screen's handler can sit here; MediaDownloadsHandler fills it with a one-item
     * PlaylistHandler.
     */
    @Expose
    public ContentHandler handler;

    public String getName() {
        return name;
    }

    public String getAlternative() {
        return alternative;
    }

    public String getPosition() {
        return position;
    }

    public Date getDate() {
        return date;
    }

    public SharingData getSharingData() {
        return sharingData;
    }

    public ContentHandler getHandler() {
        return handler;
    }

    /**
     * Both image lookups pass their arguments straight to the row's image set, and give null when
     * the row has no images.
     */
    public ImageSet.ImageSpec getOptimalImageSpec(int width, int height, Object unused) {
        return images != null ? images.getOptimalImageSpec(width, height, unused) : null;
    }

    public String getOptimalKey(int width, int height, Object unused) {
        return images != null ? images.getOptimalKey(width, height, unused) : null;
    }
}
