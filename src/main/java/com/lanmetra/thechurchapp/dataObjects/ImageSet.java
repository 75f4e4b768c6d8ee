package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The renditions of one image. The optimal one for a size is the narrowest that is at least as
 * wide as asked, else the widest there is. The third argument of the getters is unused (callers
 * pass null).
 */
public class ImageSet {
    public static class ImageSpec {
        /** Remote image; relative addresses are resolved against the backend. */
        @Expose
        public URL url;
        /** Name of the image in the local cache. */
        @Expose
        public String key;
        @Expose
        public int width;
        /** Average colour of the image. */
        @Expose
        public String color;
    }

    @Expose
    public List<ImageSpec> items = new ArrayList<>();

    public void addItem(URL url, int width, String color) {
        ImageSpec spec = new ImageSpec();
        spec.url = url;
        spec.width = width;
        spec.color = color;
        items.add(spec);
    }

    private ImageSpec getOptimal(int width, boolean keyed) {
        ImageSpec best = null;
        for (ImageSpec spec : items) {
            if (keyed ? spec.key == null : spec.url == null) {
                continue;
            }
            if (best == null) {
                best = spec;
            } else if ((spec.width >= width) != (best.width >= width)) {
                best = spec.width >= width ? spec : best;
            } else if (spec.width >= width ? spec.width < best.width : spec.width > best.width) {
                best = spec;
            }
        }
        return best;
    }

    public ImageSpec getOptimalImageSpec(int width, int height, Object unused) {
        return getOptimal(width, false);
    }

    public URL getOptimalUrl(int width, int height, Object unused) {
        ImageSpec spec = getOptimal(width, false);
        return spec != null ? spec.url : null;
    }

    public String getOptimalKey(int width, int height, Object unused) {
        ImageSpec spec = getOptimal(width, true);
        return spec != null ? spec.key : null;
    }
}
