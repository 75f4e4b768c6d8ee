/*
 * Holds Gson adapters for URL and Date fields, offered through FACTORY, which
 * NavigationHandler.createGsonBuilder registers for feed JSON. FACTORY matches only the exact raw
 * types URL and Date and returns null for anything else, so Gson goes on to its other factories.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Adapters for the value types of feed fields: a URL may be relative to the backend, a date is
 * "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss" with a zone such as "Z", or milliseconds since 1970.
 */
public class ExposeTypeAdapters {
    /**
     * Order matters: SimpleDateFormat.parse(String) need not consume the whole text, so the
     * date-only pattern would accept the start of a full timestamp and drop its time; the
     * timestamp pattern is tried first.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd"};

    private static final TypeAdapter<URL> URL_ADAPTER = new TypeAdapter<URL>() {
        @Override
        public void write(JsonWriter out, URL value) throws IOException {
            out.value(value != null ? value.toString() : null);
        }

        @Override
        public URL read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Resolved with java.net.URL's relative rules: a path such as "img/a.png" joins the
            // backend URL, while a string with its own scheme stands alone; a malformed result
            // throws MalformedURLException, an IOException.
            return new URL(new URL(TheChurchApp.getBackendUrl()), in.nextString());
        }
    };

    private static final TypeAdapter<Date> DATE_ADAPTER = new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // milliseconds, so that saved dates read back unchanged
            out.value(value != null ? (Number) value.getTime() : null);
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // A JSON number is read as milliseconds since 1970, the form write() produces.
            if (token == JsonToken.NUMBER) {
                return new Date(in.nextLong());
            }
            String text = in.nextString();
            for (String format : DATE_FORMATS) {
                try {
                    // A new SimpleDateFormat per attempt, since instances are not thread-safe; the
                    // date-only pattern yields midnight in the device's default time zone.
                    return new SimpleDateFormat(format, Locale.US).parse(text);
                } catch (ParseException ignored) {
                }
            }
            // Reached only when no pattern matches; the exception propagates out of the Gson read.
            throw new JsonParseException("Unreadable date " + text);
        }
    };

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (type.getRawType() == URL.class) {
                return (TypeAdapter<T>) URL_ADAPTER;
            }
            if (type.getRawType() == Date.class) {
                return (TypeAdapter<T>) DATE_ADAPTER;
            }
            return null;
        }
    };
}
