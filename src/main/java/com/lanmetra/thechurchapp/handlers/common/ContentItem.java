package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;

/**
 * A named choice of some content, leading to a handler's screen.
 */
public class ContentItem {
    @Expose
    public String name;
    @Expose
    public NavigationHandler handler;

    public String getName() {
        return name;
    }

    public NavigationHandler getNavigationHandler() {
        return handler;
    }
}
