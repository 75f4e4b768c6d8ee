/*
 * Reads values from the app's resources through the application context. The package name is
 * cached, and getPackageName fills it on first use when init has not run.
 */
package com.lanmetra.util;

import android.util.TypedValue;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.s_6G7TV3.R;

/** Values read from the app's resources. */
public class ResourceDimens {
    private static String packageName;

    public static void init() {
        packageName = TheChurchApp.getAppContext().getPackageName();
    }

    public static String getPackageName() {
        if (packageName == null) {
            init();
        }
        return packageName;
    }

    public static int getNotificationIconResId() {
        return R.mipmap.icon;
    }

    /** A float dimension item (format="float"). */
    public static float getFloat(int dimenResId) {
        TypedValue value = new TypedValue();
        // The true flag resolves references, so a dimension that points at another resource yields
        // the final float value.
        TheChurchApp.getAppContext().getResources().getValue(dimenResId, value, true);
        return value.getFloat();
    }
}
