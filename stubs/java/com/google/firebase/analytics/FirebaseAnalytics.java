// Stand-in for Firebase Analytics, which is not served: plain, one instance per process. Events
// and user properties go to the Android log under the tag "FirebaseAnalytics" (nothing is sent).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String LOG_TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(LOG_TAG, "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i(LOG_TAG, "user property " + name + "=" + value);
    }
}
