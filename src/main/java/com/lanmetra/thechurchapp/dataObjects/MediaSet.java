package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.net.URL;

/**
 * The media forms of one playlist item: audio, video and caption files, each a MediaItem.
 */
public class MediaSet {

    public enum MediaFormat {
        AUDIO, VIDEO, CAPTION
    }

    public static class MediaItem {
        @Expose
        public URL url;
        @Expose
        public MediaFormat format;
        @Expose
        public ImageSet images;
        /** Local file of the downloaded artwork. */
        @Expose
        public String imageDownloadPath;
        /** Seconds. */
        @Expose
        public double duration;
        @Expose
        public boolean downloadable;
        @Expose
        public String sapId;
    }
}
