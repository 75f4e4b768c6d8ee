/*
 * Cast devices are not rebuilt: this stand-in reports that no cast session or route exists, supports
 * no media type on a route and adds no route button.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.view.Menu;

public class CastHelper {
    public static boolean isCasting() {
        return false;
    }

    public static boolean supportsMediaType(int mediaType) {
        return false;
    }

    public static void setUpMediaRouteButton(Menu menu, Context context) {
    }
}
