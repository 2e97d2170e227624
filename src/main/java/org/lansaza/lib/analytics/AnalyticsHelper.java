/*
 * Thin wrapper around the FirebaseAnalytics singleton: init creates it early, and setUserProperty
 * sets one named user property on it.
 */
package org.lansaza.lib.analytics;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {
    public static final String PARAM_WEATHER_PROVIDER = "weather_provider";
    public static final String PARAM_USER_SUBSCRIBED = "user_subscribed";

    private AnalyticsHelper() {
    }

    /**
     * Sets up the Firebase Analytics instance for this app.
     */
    @SuppressLint("MissingPermission")
    public static void init(@NonNull Context context) {
        // Called only to create the shared instance; the result is not kept because every later
        // call fetches the same singleton again.
        FirebaseAnalytics.getInstance(context);
    }

    @SuppressLint("MissingPermission")
    public static void setUserProperty(@NonNull Context context, @NonNull String key, @NonNull String value) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.setUserProperty(key, value);
    }
}
