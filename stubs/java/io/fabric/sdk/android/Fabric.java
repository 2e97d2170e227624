// Stand-in for the Fabric SDK, which is not served. The app sets up crash collection through
// Firebase Crashlytics (WeatherApp), so Fabric counts as initialized once the Firebase
// Crashlytics stand-in has collection enabled.
package io.fabric.sdk.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Fabric {
    private Fabric() {
    }

    public static boolean isInitialized() {
        return FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled();
    }
}
