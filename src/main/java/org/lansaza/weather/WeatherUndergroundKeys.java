/*
 * Returns cached RemoteAPIKeys for its three addKeys entries and rebuilds them only when
 * RemoteConfigHelper's last fetch time is newer than the one stored with the cache.
 */
package org.lansaza.weather;

import org.lansaza.lib.firebase.RemoteAPIKeys;
import org.lansaza.lib.firebase.RemoteConfigHelper;

public class WeatherUndergroundKeys {

    private static RemoteAPIKeys apiKeys;
    private static long configVersion;

    static synchronized RemoteAPIKeys getKeys() {
        long tmpConfigVersion = RemoteConfigHelper.getLastFetchTime();
        // Rebuild the cached keys when the remote config has changed since the last build
        if (apiKeys == null || tmpConfigVersion > configVersion) {
            apiKeys = new RemoteAPIKeys.Builder()
                    .addKeys("data_alt_two_rnd", "rnd1", 0, 0)
                    .addKeys("data_alt_two_main", "rnd2", 1, 0)
                    .addKeys("data_alt_two_main", "app", 1, 1)
                    .build();
            // Records the fetch time only after a successful build, so if the build throws, the
            // next call tries to build again.
            configVersion = tmpConfigVersion;
        }
        return apiKeys;
    }

}
