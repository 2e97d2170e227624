/*
 * Reads string values from the remote config store and decodes some of them: getDecodedString
 * undoes plain Base64, while getDecodedList runs decodeSeeded and splits the result on commas for
 * KeyRotator. The seed that decodeSeeded needs comes from a native method, so the class loads its
 * native library when first initialized. The minimum-release lookup builds its key from a fixed
 * name plus the provider and falls back to 0 on bad values.
 */
package org.lansaza.lib.remoteconfig;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.AESHelper;
import org.lansaza.lib.utils.Compression;

/**
 * All reads go through FirebaseConfig.INSTANCE, and every value is trimmed.
 */
public class RemoteConfigHelper {

    public static final String HERE_MAPS_KEY_MAIN = "here_maps_key_main";
    public static final String GOOGLE_MAPS_KEY_MAIN = "google_maps_key_main";
    public static final String GOOGLE_MAPS_KEY_ALT = "google_maps_key_alt";
    public static final String KUSTOM_ROCKS_API_KEY = "kustom_rocks_api";
    public static final String DATA_ALT_ONE_MAIN = "data_alt_one_main";
    public static final String DATA_ALT_ONE_RND = "data_alt_one_rnd";
    public static final String DATA_ALT_FIVE_MAIN = "data_alt_five_main";
    public static final String DATA_ALT_FIVE_RND = "data_alt_five_rnd";
    public static final String TZ_SEARCH_TIMEZONEDB = "tz_search_timezonedb";

    static {
        // Runs at class initialization, so every method here, even plain getValue reads, depends
        // on this library loading.
        System.loadLibrary("remote-config-lib");
    }

    private static final String MIN_RELEASE_KEY = "min_release";
    private static final String TRANSLATION_PROVIDER_KEY = "translation_provider";

    private static final String TAG = KLog.tagFor(RemoteConfigHelper.class);


    private RemoteConfigHelper() {
    }

    public static void setConfigEnabled(boolean enabled) {
        getStore().fetch(enabled);
    }

    public static String getDecodedString(@NonNull String key) {
        StringBuilder val = new StringBuilder(getValue(key));
        if (!StringUtils.isEmpty(val.toString())) {
            // Restores stripped padding: a 10-character value has remainder 2 and gains two =,
            // giving 12; remainder 3 adds nothing here.
            int rem = val.length() % 4;
            if (rem < 3 && rem > 0) {
                for (int i = 0; i < rem; i++)
                    val.append("=");
            }
            try {
                byte[] data = Base64.decode(val.toString(), Base64.DEFAULT);
                // Bytes become text in the platform default charset; a decode error prints its
                // stack trace and falls through to "".
                return new String(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    static String[] getDecodedList(@NonNull String key) {
        String val = decodeSeeded(key);
        // StringUtils.split drops empty tokens, so "a,,b" gives two entries and an empty decode
        // gives an empty array rather than null.
        return StringUtils.split(val, ",");
    }

    /**
     * Fixed order: reverse, pad, decrypt with the native seed, Base64 decode, then inflate. Any
     * failure gives "".
     */
    private static String decodeSeeded(@NonNull String key) {
        StringBuilder val = new StringBuilder(getValue(key));
        if (!StringUtils.isEmpty(val.toString())) {
            try {
                // Same padding rule as getDecodedString, applied after reversing the stored value.
                StringBuilder encoded = new StringBuilder(StringUtils.reverse(val.toString()));
                int rem = encoded.length() % 4;
                if (rem < 3 && rem > 0) {
                    for (int i = 0; i < rem; i++)
                        encoded.append("=");
                }
                // AESHelper.decrypt returns text that is itself Base64, which decodes to the bytes
                // Compression.decompress inflates; an exception at any step leaves the result
                // empty.
                byte[] data = Base64.decode(AESHelper.decrypt(encoded.toString(), getSeedNative()), Base64.DEFAULT);
                return Compression.decompress(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static long getLastUpdateTime() {
        try {
            // Returns whatever the store reports as its cache expiration; if that call throws, a
            // warning is logged and 0 is returned.
            return getStore().getCacheExpiration();
        } catch (Exception e) {
            KLog.warning(TAG, "Unable to get last firebase config update");
            return 0;
        }
    }

    public static int getMinRelease(@NonNull String provider) {
        // The key is min_release_ plus the provider, so provider abc reads min_release_abc; a
        // missing or non-numeric value gives 0.
        return NumberUtils.toInt(getValue(String.format("%s_%s", MIN_RELEASE_KEY, provider)), 0);
    }

    private static ConfigProvider getStore() {
        return FirebaseConfig.INSTANCE;
    }

    private static native String getSeedNative();

    @Nullable
    public static String getTranslationProvider() {
        return getValue(TRANSLATION_PROVIDER_KEY);
    }

    public static String getValue(@NonNull String key) {
        // Trimming keeps stray whitespace or newlines in a stored value from breaking the later
        // Base64 decoding.
        return getStore().getString(key).trim();
    }
}
