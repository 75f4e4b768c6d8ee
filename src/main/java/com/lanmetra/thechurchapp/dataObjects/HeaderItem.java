/*
 * Feed data of one header page, filled by Gson through its exposed fields; the getters give its
 * name, an image URL fitted to a width and the handler it opens.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.net.URL;

/**
 * One page of a table's featured header.
 */
public class HeaderItem {
    @Expose
    public String name;
    @Expose
    public String subtitle;
    @Expose
    public ImageSet images;
    @Expose
    public NavigationHandler handler;

    public String getName() {
        return name;
    }

    /**
     * Null when the item has no images.
     */
    public URL getImageUrl(int width) {
        return images != null ? images.getOptimalUrl(width, 0, null) : null;
    }

    public NavigationHandler getNavigationHandler() {
        return handler;
    }
}
