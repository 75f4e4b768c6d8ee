package com.lanmetra.util;

import android.content.Context;
import android.util.TypedValue;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.s_6G7TV3.R;

/** Values read from the app's resources. */
public class ResourceDimens {
    private static String packageName;
    private static int notificationIconResId;

    public static void init() {
        Context context = TheChurchApp.getAppContext();
        packageName = context.getPackageName();
        notificationIconResId = R.mipmap.icon;
    }

    public static String getPackageName() {
        if (packageName == null) init();
        return packageName;
    }

    public static int getNotificationIconResId() {
        if (packageName == null) init();
        return notificationIconResId;
    }

    /** A float dimension item (format="float"), or a dimension in pixels. */
    public static float getFloat(int dimenResId) {
        TypedValue value = new TypedValue();
        TheChurchApp.getAppContext().getResources().getValue(dimenResId, value, true);
        if (value.type == TypedValue.TYPE_FLOAT) return value.getFloat();
        return TheChurchApp.getAppContext().getResources().getDimension(dimenResId);
    }
}
