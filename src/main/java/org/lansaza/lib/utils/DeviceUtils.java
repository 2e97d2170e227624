/*
 * Non-instantiable holder of a logging tag and a static String-to-String HashMap named cache.
 */
package org.lansaza.lib.utils;

import java.util.HashMap;

import org.lansaza.lib.KLog;

public class DeviceUtils {
    private static final String TAG = KLog.tagFor(DeviceUtils.class);

    private static final HashMap<String, String> cache = new HashMap<>();

    private DeviceUtils() {
    }


}
