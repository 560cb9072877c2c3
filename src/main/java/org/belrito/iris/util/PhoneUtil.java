package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PhoneUtil {
    private static SharedPreferences prefs() {
        return AppUtil.context().getSharedPreferences("iris", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static long getSavedContactSyncTime() {
        return prefs().getLong("savedEnterpriseConatctSyncTime", 0);
    }

    /** Keeps the digits and a leading +. */
    public static String normalize(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return number.startsWith("+") ? "+" + digits : digits;
    }
}
