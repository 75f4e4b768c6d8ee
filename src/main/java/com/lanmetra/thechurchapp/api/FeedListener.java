package com.lanmetra.thechurchapp.api;

import java.util.Map;

/**
 * Receives the answer to a feed request, always on the main thread.
 */
public interface FeedListener {
    void FeedLoaded(String json, int statusCode, Map<String, String> headers);

    void FeedLoadError(Exception e);
}
