package com.lanmetra.thechurchapp.handlers.browser;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * A handler whose screen is a web page (`BrowserFragment`). The page may report back through
 * callback URLs, which `BrowserFragment` parses into a `CallbackContent`.
 */
public class BrowserHandler extends ContentHandler {
    @Expose
    public String url;

    public String getPageUrl() {
        return url;
    }

    /**
     * Base of the data a page sends in a callback URL.
     */
    public static class CallbackContent {
    }
}
