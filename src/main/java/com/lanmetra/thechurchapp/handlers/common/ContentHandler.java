package com.lanmetra.thechurchapp.handlers.common;

import android.util.Log;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.FeedManager;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A handler whose content comes from a feed: loadData() requests the feed, parseJson() fills the
 * @Expose fields, onParseCompleted() tells the waiting {@link LoadListener}.
 */
public class ContentHandler extends NavigationHandler implements FeedListener, DownloadStateHolder {
    public enum HeaderStyle {
        DEFAULT, BANNER, FEATURED
    }

    public interface LoadListener {
        void onLoadFinished(ContentHandler handler, boolean success);
    }

    @Expose
    public String title;
    /** Path of this handler's feed on the backend. */
    @Expose
    public String feedUri;
    /** Name under which the feed's changes are uploaded; defaults to feedUri. */
    @Expose
    public String feedSource;
    @Expose
    public String authProviderId;

    public DataState dataState = DataState.NOT_LOADED;
    public LoadListener loadListener;

    public String getFeedSource() {
        return feedSource != null ? feedSource : feedUri;
    }

    public HeaderStyle getHeaderStyle() {
        return HeaderStyle.DEFAULT;
    }

    public boolean hasData() {
        return dataState == DataState.DOWNLOAD_COMPLETE;
    }

    /**
     * Requests the feed; false when there is no feed to load.
     */
    public boolean loadData() {
        if (getFeedSource() == null) {
            return false;
        }
        dataState = DataState.DOWNLOADING;
        FeedManager.getInstance().requestFeed(getFeedSource(), getHandlerName(), this);
        return true;
    }

    @Override
    public void FeedLoaded(String json, int statusCode, Map<String, String> headers) {
        try {
            if (!parseJson(json)) {
                throw new Exception("Empty feed " + getFeedSource());
            }
        } catch (Exception e) {
            FeedLoadError(e);
            return;
        }
        onParseCompleted();
    }

    @Override
    public void FeedLoadError(Exception e) {
        Log.w("ContentHandler", "Feed " + getFeedSource() + " failed: " + e);
        dataState = DataState.DOWNLOAD_FAILED;
        if (loadListener != null) {
            loadListener.onLoadFinished(this, false);
        }
    }

    /**
     * Reads the JSON into this handler: fields present in the JSON replace the current values.
     */
    public boolean parseJson(String json) {
        final Object[] self = {this};
        Object parsed = createGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<Object>() {
            @Override
            public Object createInstance(Type type) {
                Object instance = self[0];
                self[0] = null;
                try {
                    // the first instance of this class is the root object; nested ones are new
                    return instance != null ? instance : ContentHandler.this.getClass().getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).create().fromJson(json, getClass());
        return parsed == this;
    }

    protected void onParseCompleted() {
        dataState = DataState.DOWNLOAD_COMPLETE;
        if (loadListener != null) {
            loadListener.onLoadFinished(this, true);
        }
    }
}
