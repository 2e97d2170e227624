package org.lansaza.lib.firebase;

import android.util.Base64;

import com.google.firebase.remoteconfig.a_2;

import h.a.a.a.b_2;

import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.AESHelper;
import org.lansaza.lib.utils.CompressionHelper;
import org.lansaza.utils.R;

public class RemoteConfigHelper {
    private static final String TAG = KLog.a(RemoteConfigHelper.class);

    static {
        // Loads the native library behind getSeedNative when the class is first initialized.
        System.loadLibrary("remote-config-lib");
    }
    private RemoteConfigHelper() {

    }

    /**
     * Returns 0 when the last fetch time cannot be read.
     */
    public static long getLastFetchTime() {
        try {
            return a_2.c().b().a();
        } catch (Exception e) {
            KLog.c(TAG, "Unable to get last firebase config update");
            return 0;
        }
    }

    private static native String getSeedNative();

    public static String getConfigString(String key) {
        return getFirebaseConfig().a(key).trim();
    }

    /**
     * Returns "" when the value is empty or any step throws. A length mod 4 of 1 or 2 gets that
     * many "=": length 10 becomes 12. The result is then decrypted, Base64-decoded and inflated,
     * in that order.
     */
    private static String decryptConfig(String key) {
        StringBuilder aes_escaped = new StringBuilder(getConfigString(key));
        if (!b_2.a((CharSequence) aes_escaped.toString())) {
            try {
                StringBuilder aes = new StringBuilder(b_2.a(aes_escaped.toString()));
                int remainder = aes.length() % 4;
                if (remainder < 3 && remainder > 0) {
                    for (int i = 0; i < remainder; i++) {
                        aes.append("=");
                    }
                }
                StringBuilder aes64 = new StringBuilder(AESHelper.decrypt(aes.toString(), getSeedNative()));
                byte[] bytes = Base64.decode(aes64.toString(), Base64.DEFAULT);
                return CompressionHelper.inflate(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private static a_2 getFirebaseConfig() {
        a_2 remoteConfig = a_2.c();
        remoteConfig.a(R.xml.fb_defaults);
        return remoteConfig;
    }

    public static void fetchConfig(boolean debug) {
        a_2 remoteConfig = a_2.c();
        remoteConfig.a(R.xml.fb_defaults);

        // Milliseconds: one minute in debug, otherwise 24 hours.
        long refreshInterval = debug ? 60000 : 86400000;
        remoteConfig.a(refreshInterval).a(task -> {
            KLog.a(TAG, "Remote config active");
            remoteConfig.a();
        });
    }

    static String[] splitValues(String key) {
        return b_2.a(decryptConfig(key), ",");
    }
}
