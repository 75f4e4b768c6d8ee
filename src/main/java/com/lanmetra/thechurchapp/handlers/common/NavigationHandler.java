package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

/**
 * Base of every handler read from a feed; "handlerName" names the concrete class (see
 * {@link TypeAdapterFactories}). A handler opens its screen with {@link #navigate(Context)}.
 */
public class NavigationHandler {
    @Expose
    public String handlerName;

    public String getHandlerName() {
        return handlerName;
    }

    /**
     * The Gson setup for feed JSON: only @Expose fields, feed value types and handlers by name.
     */
    public GsonBuilder createGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(ExposeTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(TypeAdapterFactories.FACTORY);
    }

    /**
     * The fragment of this handler's screen, or null when it has none.
     */
    public Fragment createFragment() {
        return null;
    }

    /**
     * Opens this handler's screen in a new FragmentHostActivity.
     */
    public void navigate(Context context) {
        Fragment fragment = createFragment();
        if (fragment != null) {
            FragmentHostActivity.launch(fragment, context, FragmentHostActivity.class);
        }
    }

    public static void navigate(TableRow row, Context context) {
        if (row != null && row.getHandler() != null) {
            row.getHandler().navigate(context);
        }
    }

    /**
     * Opens a new handler of the given name, loading the given feed (may be null).
     */
    public static void navigate(String handlerName, String feed, Context context) {
        NavigationHandler handler = TypeAdapterFactories.create(handlerName);
        if (handler instanceof ContentHandler) {
            ((ContentHandler) handler).feedUri = feed;
        }
        if (handler != null) {
            handler.navigate(context);
        }
    }
}
