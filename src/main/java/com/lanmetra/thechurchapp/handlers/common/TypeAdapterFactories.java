/*
 * Maps feed handler names to concrete handler classes and uses that map two ways: create() builds
 * an empty handler for a name, as NavigationHandler.navigate(String, ...) does, and FACTORY makes
 * Gson read a JSON object into the class its "handlerName" names wherever the declared type is
 * NavigationHandler or ContentHandler. Both read the same HANDLERS table.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.playlist.MediaDownloadsHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a field declared as NavigationHandler or ContentHandler as the handler class that its
 * "handlerName" names.
 */
public class TypeAdapterFactories {
    /**
     * Filled once in the static block and only read afterwards; keys are the "handlerName" values
     * of the feed JSON.
     */
    private static final Map<String, Class<? extends NavigationHandler>> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("table", TableHandler.class);
        HANDLERS.put("reader", ReaderHandler.class);
        HANDLERS.put("browser", BrowserContentHandler.class);
        HANDLERS.put("notes", NoteListHandler.class);
        HANDLERS.put("note", NoteHandler.class);
        HANDLERS.put("appUser", AppUserHandler.class);
        HANDLERS.put("playlist", PlaylistHandler.class);
        HANDLERS.put("showcase", ShowcaseContentHandler.class);
        HANDLERS.put("mediaDownloads", MediaDownloadsHandler.class);
    }

    /**
     * A new, empty handler of the given name, or null for an unknown name.
     */
    public static NavigationHandler create(String handlerName) {
        Class<? extends NavigationHandler> type = HANDLERS.get(handlerName);
        try {
            // An unknown or null name yields null; a class without an accessible no-argument
            // constructor fails here and is rethrown unchecked.
            NavigationHandler handler = type != null ? type.getDeclaredConstructor().newInstance() : null;
            if (handler != null) {
                // Set here because no JSON fills it; ContentHandler.loadData passes
                // getHandlerName() with the feed request.
                handler.handlerName = handlerName;
            }
            return handler;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            final Class<? super T> raw = type.getRawType();
            // Only fields declared as exactly these two types are handled; a field declared as a
            // concrete handler class is read as that class directly.
            if (raw != NavigationHandler.class && raw != ContentHandler.class) {
                return null;
            }
            // The adapter Gson would use without this factory, so reading through it cannot come
            // back here.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole value is read into a tree first so "handlerName" can be looked up
                    // before choosing the class; a JSON null or any other non-object yields null.
                    JsonElement json = JsonParser.parseReader(in);
                    if (!json.isJsonObject()) {
                        return null;
                    }
                    JsonElement name = json.getAsJsonObject().get("handlerName");
                    Class<?> target = name != null && name.isJsonPrimitive() ? HANDLERS.get(name.getAsString()) : null;
                    // Falls back to the declared type when the name is missing or unknown, names
                    // that same type, or names a class that is not its subtype.
                    if (target == null || target == raw || !raw.isAssignableFrom(target)) {
                        return delegate.fromJsonTree(json);
                    }
                    // The mapped class is neither NavigationHandler nor ContentHandler, so this
                    // factory declines it and Gson's usual adapter reads the tree.
                    return (T) gson.getAdapter(target).fromJsonTree(json);
                }
            };
        }
    };
}
