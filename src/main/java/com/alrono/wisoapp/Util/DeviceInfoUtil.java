/*
 * Builds a display name from Build.MANUFACTURER and Build.MODEL, treating null as empty and
 * upper-casing the first letter.
 */
package com.alrono.wisoapp.Util;

import android.os.Build;

/**
 * The phone's maker and model, e.g. "Samsung SM-G900F".
 */
public class DeviceInfoUtil {
    private DeviceInfoUtil() {
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // A model that already begins with the maker, case ignored, is used alone; an empty maker
        // always matches.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
