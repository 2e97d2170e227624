/*
 * Routes app logging to logcat behind one global minimum level and also sends INFO-and-above
 * messages to Crashlytics as log lines. Every public entry point ends in log(): verbose and debug
 * check the level before formatting, the formatted variants run String.format first, and warning
 * and error append the caller's location. The state is plain static fields set by init and
 * setLevel, and tagFor reads the prefix each time it runs, so tags built before init carry no
 * prefix.
 */
package org.lansaza.lib;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class KLog {
    private static final int MAX_TAG_LENGTH = 23;
    /**
     * Lowest priority printed outright; it defaults to DEBUG, so VERBOSE output needs setLevel or
     * init.
     */
    private static int minLevel = Log.DEBUG;
    private static String tagPrefix = "";
    /**
     * Tag checked with Log.isLoggable, so a device-side tag setting can force output below
     * minLevel; it is not the tag printed with each message.
     */
    private static String logTag = "";

    private KLog() {
    }

    public static void init(String loggingTag, String prefix, int level) {
        tagPrefix = prefix;
        logTag = loggingTag;
        KLog.setLevel(level);
    }

    public static void setLevel(int level) {
        minLevel = level;
    }

    public static void verbose(String tag, String msg, Object... params) {
        // Checking first skips String.format entirely when verbose output is off.
        if (isVerboseEnabled()) {
            logFormatted(Log.VERBOSE, tag, msg, params);
        }
    }

    public static void debug(String tag, String msg, Object... params) {
        if (isDebugEnabled()) {
            logFormatted(Log.DEBUG, tag, msg, params);
        }
    }

    public static void info(String tag, String msg) {
        logInternal(Log.INFO, tag, msg);
    }

    /**
     * Unlike debug, nothing is checked before formatting; log() still filters the formatted
     * result.
     */
    public static void infoFormatted(String tag, String msg, Object... params) {
        logFormatted(Log.INFO, tag, msg, params);
    }

    public static void warning(String tag, String msg) {
        // callerInfo adds text only at VERBOSE level, so normally the message goes out unchanged.
        logInternal(Log.WARN, tag, msg + callerInfo());
    }

    public static void warningWithException(String tag, String str, Throwable e) {
        log(Log.WARN, tag, str + callerInfo(), e);
    }

    public static void error(String tag, String msg) {
        logInternal(Log.ERROR, tag, msg + callerInfo());
    }

    public static void errorWithException(String tag, String str, Throwable e) {
        log(Log.ERROR, tag, str + callerInfo(), e);
    }

    @NonNull
    public static String callerInfo() {
        // Walking the stack costs time, so locations are gathered only at VERBOSE level; otherwise
        // the suffix is empty.
        if (minLevel == Log.VERBOSE) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            int limit = 8;
            int end = Math.min(limit, stack.length);
            // Takes at most four frames: a 20-frame stack gives end 8 and start 4, so indices 4 to
            // 7, while a 6-frame stack gives indices 2 to 5.
            int start = Math.max(0, end - limit / 2);
            for (int i = start; i < end; i++) {
                sb.append(stack[i].getFileName())
                        .append(":")
                        .append(stack[i].getLineNumber());
                if (i != end - 1) {
                    sb.append(", ");
                }
            }
            // The result looks like " [Foo:12, Bar:40]", with a leading space so it can be
            // appended straight to a message.
            return " [" + sb.toString().replaceAll("\\.java","") + "]";
        }
        return "";
    }

    private static void logInternal(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    public static boolean isVerboseEnabled() {
        return minLevel <= Log.VERBOSE;
    }

    public static boolean isDebugEnabled() {
        return minLevel <= Log.DEBUG;
    }


    public static void log(int priority, String tag, String msg, Throwable t) {
        // Either the global level or a device override for logTag lets a message through; a
        // Throwable's stack trace is printed as a second entry under the same tag.
        if (minLevel <= priority || Log.isLoggable(logTag, priority)) {
            Log.println(priority, tag, msg);
            if (t != null) {
                Log.println(priority, tag, Log.getStackTraceString(t));
            }
        }
        // Crashlytics gets INFO and above whatever minLevel is, as a line like "W/tag message";
        // the Throwable itself is not forwarded, and any exception from Crashlytics is dropped.
        if (priority >= Log.INFO) {
            try {
                String level = levelName(priority);
                FirebaseCrashlytics.getInstance().log(level + "/" + tag + " " + msg);
            } catch (Exception ignored) {
            }
        }
    }

    private static void logFormatted(int priority, String tag, String msg, Object... params) {
        try {
            // Locale.US keeps a value like 3.5 from printing as 3,5; a bad pattern or argument
            // mismatch is logged as a warning instead of being thrown.
            logInternal(priority, tag, String.format(Locale.US, msg, params));
        } catch (Exception e) {
            warningWithException("KLOG", "Format error", e);
        }
    }

    private static String levelName(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return "?";
        }
    }

    @NonNull
    public static String tagFor(@Nullable Class cls) {
        // A null class gives an empty tag rather than throwing.
        return cls != null ? buildTag(cls.getSimpleName()) : "";
    }

    @NonNull
    private static String buildTag(String tag) {
        String fixedTag = tag;
        // Cuts to MAX_TAG_LENGTH - 1 characters: a 30-character name keeps its first 22, and the
        // prefix is then put in front.
        if (fixedTag.length() > MAX_TAG_LENGTH) {
            fixedTag = fixedTag.substring(0,MAX_TAG_LENGTH-1);
        }
        return tagPrefix + fixedTag;

    }
}
