package com.lanmetra.thechurchapp.handlers.browser;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;

import java.net.URL;
import java.util.Map;

/**
 * A page of web content: its feed gives the page's URL (absolute, or relative to the backend), the
 * HTTP headers to load it with, its title and what it offers to share.
 */
public class BrowserContentHandler extends ContentHandler {

    @Expose
    public URL contentUrl;

    @Expose
    public Map<String, String> headers;

    @Expose
    public SharingData sharingData;

    public URL getContentUrl() {
        return contentUrl;
    }

    public Map<String, String> getHttpURLConnectionOptions() {
        return headers;
    }
}
