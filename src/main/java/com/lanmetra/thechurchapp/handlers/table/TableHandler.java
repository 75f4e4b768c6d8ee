/*
 * Models a feed-built table screen: its rows plus an optional header. The header's style, title
 * and banner each fall back when absent, to the default style, the handler's own title, or no
 * banner.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.support.v4.app.Fragment;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.DeviceUtil;

import java.net.URL;
import java.util.List;

/**
 * A table screen: rows under an optional banner or featured header.
 */
public class TableHandler extends ContentHandler {
    public static class Header {
        @Expose
        public HeaderStyle style;
        @Expose
        public String title;
        @Expose
        public ImageSet banner;
        @Expose
        public List<HeaderItem> items;
    }

    @Expose
    public Header header;
    @Expose
    public List<TableRow> tableRows;

    @Override
    public HeaderStyle getHeaderStyle() {
        return header != null && header.style != null ? header.style : HeaderStyle.DEFAULT;
    }

    public String getHeaderTitle() {
        return header != null && header.title != null ? header.title : title;
    }

    /**
     * Asks the banner's image set for a URL that suits the display width in pixels, passing 0 for
     * the height.
     */
    public URL getBannerUrl() {
        return header != null && header.banner != null ? header.banner.getOptimalUrl(DeviceUtil.getDisplayMetrics().widthPixels, 0, null) : null;
    }

    /**
     * Unlike the getters above, this assumes a header with items and an index in range, and throws
     * otherwise.
     */
    public HeaderItem getHeaderItem(int index) {
        return header.items.get(index);
    }

    /**
     * The featured-header screen is the default. MediaDownloadsHandler reaches it through super,
     * while ReaderHandler uses a plain table fragment instead.
     */
    @Override
    public Fragment createFragment() {
        return new TableFeaturedFragment(this);
    }
}
