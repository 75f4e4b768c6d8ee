package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * A named set of colours ("#RRGGBB" or "#AARRGGBB") from a feed's display options.
 */
public class ColorPalette {
    @Expose
    public String primary;
    @Expose
    public String primaryAccent;
    @Expose
    public String block;
    @Expose
    public String blockAccent;
}
