// Stand-in for Firebase Remote Config, which is not served: a small working replacement.
// Defaults come from an XML resource (<defaultsMap><entry><key/><value/></entry>...</defaultsMap>).
// Fetched values come from a local file named by the REMOTE_CONFIG_SOURCE setting (the system
// property, else the environment variable of that name): a java.util.Properties file read as
// UTF-8, one "key=value" line per value. fetch() reads it (at most once per minimum interval),
// activate() makes the last fetched values the active ones; getString() gives the active value,
// else the default, else "". One instance per FirebaseApp, like the real one.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    /** The setting that names the file of fetched values. */
    public static final String SOURCE_SETTING = "REMOTE_CONFIG_SOURCE";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched = null;
    private boolean fetchedActivated = false;
    private long fetchTimeMillis = 0;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /** Throws IllegalStateException when no default FirebaseApp has been initialized. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(fetchTimeMillis, settings);
    }

    /** Replaces the defaults with the entries of the XML resource. */
    public synchronized void setDefaults(int resourceId) {
        Map<String, String> values = readDefaults(app.getApplicationContext(), resourceId);
        defaults.clear();
        defaults.putAll(values);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            setDefaults(resourceId);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Reads the values from the file that REMOTE_CONFIG_SOURCE names, unless the last successful
     * fetch is less than minimumFetchIntervalInSeconds old. Fails when the setting is unset or the
     * file cannot be read.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        if (fetched != null && now - fetchTimeMillis < minimumFetchIntervalInSeconds * 1000L) {
            return Tasks.forResult(null);
        }
        String source = System.getProperty(SOURCE_SETTING);
        if (source == null || source.isEmpty()) {
            source = System.getenv(SOURCE_SETTING);
        }
        if (source == null || source.isEmpty()) {
            return Tasks.forException(new IllegalStateException(SOURCE_SETTING + " is not set"));
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        fetched = values;
        fetchedActivated = false;
        fetchTimeMillis = now;
        return Tasks.forResult(null);
    }

    /** The task's result is true when fetched values not yet active were activated. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetchedActivated) {
            return Tasks.forResult(false);
        }
        active = new HashMap<>(fetched);
        fetchedActivated = true;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }

    private static Map<String, String> readDefaults(Context context, int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable defaults resource " + resourceId, e);
        }
        return values;
    }
}
