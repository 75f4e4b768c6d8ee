package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * Display settings of a feed: colour palettes by name ("theme", "sideMenu", "brand", ...).
 */
public class DisplayOptions {
    @Expose
    public Map<String, ColorPalette> palettes;

    /**
     * Returns the named palette, or an empty one (all colours unset) when the feed has none.
     */
    public ColorPalette getPalette(String name) {
        ColorPalette palette = palettes != null ? palettes.get(name) : null;
        return palette != null ? palette : new ColorPalette();
    }
}
