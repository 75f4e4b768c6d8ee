package com.lanmetra.thechurchapp.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

/**
 * Play tracking values the backend sends with a track, kept as given and saved with the track.
 */
public class PlayTrackingData {
    @Expose
    public JsonObject values;

    /**
     * Throws when the text is not a JSON object.
     */
    public static PlayTrackingData fromJson(String json) {
        PlayTrackingData data = new PlayTrackingData();
        data.values = JsonParser.parseString(json).getAsJsonObject();
        return data;
    }
}
