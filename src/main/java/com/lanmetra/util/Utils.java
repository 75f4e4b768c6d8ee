package com.lanmetra.util;

import java.text.DateFormat;
import java.util.Date;

public class Utils {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The date and time in the default locale: a short date when abbreviated, else a long date; null for no date. */
    public static String formatDate(Date date, boolean abbreviated) {
        if (date == null) {
            return null;
        }
        return DateFormat.getDateTimeInstance(abbreviated ? DateFormat.SHORT : DateFormat.LONG, DateFormat.SHORT).format(date);
    }
}
