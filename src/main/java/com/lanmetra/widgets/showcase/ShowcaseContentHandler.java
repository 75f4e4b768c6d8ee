/*
 * Holds showcase or prompt content parsed from JSON, then fetches its single image before
 * reporting that parsing is complete. Inline content goes from loadData straight to the image
 * step. Feed content is parsed in FeedLoaded before it reaches the same step. A pending-resource
 * counter makes onParseCompleted fire once the image has been read from the cache, downloaded, or
 * skipped. The handler registers itself as the root instance's active showcase when loading
 * starts.
 */
package com.lanmetra.widgets.showcase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageUtils;
import com.lanmetra.util.cache.LocalCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Handler for showcase and prompt content.  Loads the showcase image from the local cache or
 * downloads it.
 */
public class ShowcaseContentHandler extends ContentHandler {
    /**
     * Both widths are read from resources when the class first loads, so the application context
     * must already exist by then.
     */
    private static final int CONTENT_IMAGE_WIDTH_DEFAULT = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.showcase_image_size);
    private static final int CONTENT_IMAGE_WIDTH_PROMPT = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.showcase_image_size_prompt);

    public enum ContentStyle {
        DEFAULT, PROMPT
    }

    /**
     * Each path through downloadPendingResources ends in exactly one onPendingResourceCompleted
     * call. The count goes from 0 to 1 and back to 0, or from 0 straight to -1 when there are no
     * images. Either way it passes the completion check.
     */
    private int pendingResourceCount = 0;

    /**
     * Set only by the image step, and stays null when there are no images or no usable URL.
     */
    public Bitmap bitmap = null;
    @Expose
    public String body = null;
    @Expose
    public ImageSet images = null;
    @Expose
    public ArrayList<ContentItem> items = null;
    @Expose
    public DisplayOptions displayOptions = null;

    private void downloadPendingResources() {
        if (images == null) {
            onPendingResourceCompleted();
            return;
        }

        this.pendingResourceCount++;

        // Prompts, which have more than one item, use the prompt image width; all other content
        // uses the default width.
        int width = getStyle() == ContentStyle.PROMPT ? CONTENT_IMAGE_WIDTH_PROMPT : CONTENT_IMAGE_WIDTH_DEFAULT;

        // try to get the image from a local cache
        String cacheKey = images.getOptimalKey(width, 0, null);
        // Any cache key short-circuits the download, so on this path the bitmap comes only from
        // the cache.
        if (cacheKey != null) {
            bitmap = LocalCache.getCachedBitmap(cacheKey, width);
            onPendingResourceCompleted();
            return;
        }

        // couldn't get it from the local cache, so we'll have to download it
        URL imageUrl = images.getOptimalUrl(width, 0, null);
        if (imageUrl != null) {
            final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

            // Both callbacks complete the pending resource, so a failed download still finishes
            // parsing without an image. On success, only the first bitmap in the list is
            // transformed and kept.
            ImageLoader.downloadBitmaps(bitmaps, imageUrl.toString(), false, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onLoadFailed(ImageView imageView) {
                    onPendingResourceCompleted();
                }

                @Override
                public void onLoaded(ImageView imageView, boolean isCached) {
                    if (bitmaps.size() > 0) {
                        ShowcaseContentHandler.this.bitmap = ImageUtils.BitmapTransform.apply(bitmaps.get(0));
                    }
                    onPendingResourceCompleted();
                }
            });
        } else {
            // no image at this width either: the showcase appears without one
            onPendingResourceCompleted();
        }
    }

    private boolean hasContent() {
        // title comes from the superclass, and any one of the three fields counts as content.
        return title != null || body != null || images != null;
    }

    private void onPendingResourceCompleted() {
        this.pendingResourceCount--;

        // if there are no other pending resources we know everything is complete
        if (this.pendingResourceCount <= 0) {
            onParseCompleted();
        }
    }

    @Override
    public void FeedLoaded(String json, int statusCode, Map<String, String> headers) {
        boolean success;
        Exception err = null;
        try {
            success = parseJson(json);
        } catch (Exception e) {
            success = false;
            err = e;
        }

        // Parsing must succeed before any image work. On failure the image step is skipped and the
        // error is reported instead.
        if (success) {
            downloadPendingResources();
        }
        else {
            // parseJson can return false without throwing, so an empty Exception is created to
            // give FeedLoadError something to report.
            if (err == null)
                err = new Exception();
            FeedLoadError(err);
        }

    }

    public ContentStyle getStyle() {
        // For example, two items give PROMPT, while one item, no items or a null list give
        // DEFAULT.
        if (items != null && items.size() > 1) {
            return ContentStyle.PROMPT;
        } else {
            return ContentStyle.DEFAULT;
        }
    }

    @Override
    public boolean loadData() {
        // With neither a feed nor inline content there is nothing to show, and the handler does
        // not register itself.
        if (feedUri == null && !hasContent()) {
            return false;
        }

        ApplicationInstance.getRootInstance().activeShowcaseHandler = this;

        // Inline content skips the feed and goes straight to the image step. hasContent is already
        // true whenever feedUri is null at this point.
        if (feedUri == null && hasContent()) {
            downloadPendingResources();
            return true;
        }

        // When a feed is set, loading is left to the superclass.
        return super.loadData();
    }
}
