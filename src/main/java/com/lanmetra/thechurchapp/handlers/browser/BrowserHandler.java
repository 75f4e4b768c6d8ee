package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * A handler whose screen is a web page (`BrowserFragment`). The page may report back through
 * callback URLs, which `BrowserFragment` parses into a `CallbackContent`.
 */
public abstract class BrowserHandler extends ContentHandler {
    public abstract String getPageUrl();

    /**
     * Base of the data a page sends in a callback URL.
     */
    public static class CallbackContent {
    }
}
