/*
 * Keeps one static RemoteAPIKeys built from three addKeys entries and returns it, rebuilding it
 * only when RemoteConfigHelper's last fetch time is greater than the time recorded at the previous
 * build.
 */
package org.lansaza.weather;

import org.lansaza.lib.firebase.RemoteAPIKeys;
import org.lansaza.lib.firebase.RemoteConfigHelper;

public class DarkSkyKeys {

    private static RemoteAPIKeys apiKeys;
    /**
     * Fetch time recorded at the last build; a fetch time equal to or below it reuses the cached
     * keys.
     */
    private static long configVersion;

    /**
     * Synchronized so that apiKeys and configVersion are always read and updated together.
     */
    static synchronized RemoteAPIKeys getKeys() {
        long tmpConfigVersion = RemoteConfigHelper.getLastFetchTime();
        // Rebuild the cached keys when the remote config has changed since the last build
        if (apiKeys == null || tmpConfigVersion > configVersion) {
            apiKeys = new RemoteAPIKeys.Builder()
                    .addKeys("data_alt_three_rnd", "rnd1", 1, 0)
                    .addKeys("data_alt_three_rnd", "rnd2", 1, 1)
                    .addKeys("data_alt_three_main", "app", 0, 0)
                    .build();
            configVersion = tmpConfigVersion;
        }
        return apiKeys;
    }

}
