/*
 * Reads Firebase Remote Config values, setting the bundled XML defaults on each access, and turns
 * an encoded value into comma-separated strings. Decoding reverses the stored text, pads it with
 * '=', AES-decrypts it with a key from the native library loaded at class initialization,
 * Base64-decodes the result and inflates it. Until fetchConfig completes and activates, reads see
 * the defaults or values activated earlier.
 */
package org.lansaza.lib.firebase;

import android.util.Base64;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.AESHelper;
import org.lansaza.lib.utils.CompressionHelper;
import org.lansaza.utils.R;

public class RemoteConfigHelper {
    private static final String TAG = KLog.tagFor(RemoteConfigHelper.class);

    static {
        System.loadLibrary("remote-config-lib");
    }
    private RemoteConfigHelper() {

    }

    public static long getLastFetchTime() {
        try {
            return FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis();
        } catch (Exception e) {
            KLog.debug(TAG, "Unable to get last firebase config update");
            return 0;
        }
    }

    private static native String getSeedNative();

    public static String getConfigString(String key) {
        return getFirebaseConfig().getString(key).trim();
    }

    private static String decryptConfig(String key) {
        StringBuilder aes_escaped = new StringBuilder(getConfigString(key));
        if (!StringUtils.isEmpty(aes_escaped.toString())) {
            try {
                StringBuilder aes = new StringBuilder(StringUtils.reverse(aes_escaped.toString()));
                // Remainder 1 appends one '=' and remainder 2 appends two, while remainder 0 or 3
                // appends none; a 10-character text becomes 12.
                int remainder = aes.length() % 4;
                if (remainder < 3 && remainder > 0) {
                    for (int i = 0; i < remainder; i++) {
                        aes.append("=");
                    }
                }
                String aes64 = AESHelper.decrypt(aes.toString(), getSeedNative());
                byte[] bytes = Base64.decode(aes64, Base64.DEFAULT);
                return CompressionHelper.inflate(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private static FirebaseRemoteConfig getFirebaseConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.fb_defaults);
        return remoteConfig;
    }

    public static void fetchConfig(boolean debug) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.fb_defaults);

        // Seconds: one minute in debug, otherwise 24 hours.
        long refreshInterval = debug ? 60 : 86400;
        // The listener activates on completion whether the fetch succeeded or failed.
        remoteConfig.fetch(refreshInterval).addOnCompleteListener(task -> {
            KLog.debug(TAG, "Remote config active");
            remoteConfig.activate();
        });
    }

    static String[] splitValues(String key) {
        // StringUtils.split drops empty tokens, so "a,,b" yields two values and an empty decrypted
        // string yields an empty array.
        return StringUtils.split(decryptConfig(key), ",");
    }
}
