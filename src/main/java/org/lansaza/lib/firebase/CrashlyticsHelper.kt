/*
 * Turns uncaught and caught exceptions into log lines, optional Crashlytics reports and optional
 * toasts. init stores two flags and installs a process-wide uncaught exception handler that routes
 * into handleFatal. handleFatal reports once through handleSilentException, then always ends the
 * process. Remote reports get memory figures plus the subclass's getExtras as custom keys. Before
 * init runs, both flags are false, so exceptions are only logged.
 */
package org.lansaza.lib.firebase

import android.content.Context
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import org.lansaza.lib.KLog

private val logTag = KLog.tagFor(CrashlyticsHelper::class.java)

private val lineSeparator = System.getProperty("line.separator")

/**
 * A subclass supplies only getExtras; one instance holds the flags that init sets and that both
 * report paths read.
 */
abstract class CrashlyticsHelper {

    // Set by init from forceReport; while false, no exception is sent to Crashlytics.
    private var crashReportingEnabled = false
    // Set by init from silentReports; when true, every reported exception is also shown as a
    // toast.
    private var silentReportingEnabled = false
    // Latched on the first fatal crash, so any later uncaught exception returns at once instead of
    // reporting again.
    private var fatalReported = false
    private var callback: CrashCallback? = null
    // Created on first use, by setCustomKeys.
    private val mRuntime: Runtime by lazy { Runtime.getRuntime() }

    // Each entry becomes a Crashlytics string key on remote reports; an exception thrown here is
    // caught in setCustomKeys, and the memory keys already set stay.
    abstract fun getExtras(context: Context): Map<String, String>

    /**
     * Initialize the manager, to allow handle crashes
     *
     * @param context   the app context
     */
    @Synchronized
    fun init(context: Context, forceReport: Boolean, silentReports: Boolean) {
        KLog.info(logTag, "Setting up crash manager")
        this.silentReportingEnabled = silentReports
        this.crashReportingEnabled = forceReport
        // The handler captures this context for the rest of the process; calling init again
        // installs a new handler holding the new context.
        registerHandler(context)
    }

    /**
     * Perform a non-fatal crash report
     *
     * @param context   The app context
     * @param t         The cause of the crash
     */
    fun handleSilentException(context: Context, t: Throwable) {
        KLog.errorWithException(logTag, "Exception: " + t.message, t)
        // A remote report is sent only if init enabled it and Fabric is initialized; the log line
        // above always runs.
        if (crashReportingEnabled && Fabric.isInitialized()) {
            // Keys are set just before the exception is logged, so the report carries current
            // memory figures and extras.
            setCustomKeys(context)
            Crashlytics.logException(t)
        }
        if (silentReportingEnabled) {
            // Posted to the main looper because this can run on any thread, including a crashing
            // one; on the fatal path the process is killed right after, so the toast may never
            // appear.
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, t.message, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * invoke to handle fatal errors
     */
    private fun handleFatal(context: Context, thread: Thread, t: Throwable) {
        if (fatalReported) {
            return
        }

        try {
            // Set before any reporting step, so a failure inside them cannot re-enter this path.
            fatalReported = true
            KLog.error(logTag, "FATAL: " + thread.name + ", PID: " + Process.myPid())
            handleSilentException(context, t)
            callback?.onCrash(context, thread, t)
        } catch (e: Exception) {
            // DeadObjectException is dropped silently; other failures are logged, and a failure of
            // that logging is swallowed.
            if (e !is DeadObjectException) {
                try {
                    KLog.errorWithException(logTag, "Error reporting crash", e)
                } catch (ignored: Exception) {
                }
            }

        } finally {
            // Runs whatever happened above, including an Error that the catch does not take, so
            // the process always ends here; System.exit(10) follows in case killProcess returns.
            Process.killProcess(Process.myPid())
            System.exit(10)
        }
    }

    /**
     * Register the default uncaught exception handler
     */
    private fun registerHandler(context: Context) {
        KLog.debug(logTag, "Registering crash handler")
        // Any previously installed default handler is neither kept nor chained, so only this one
        // runs.
        Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler { t, ex -> handleFatal(context, t, ex) })
    }

    private fun setCustomKeys(context: Context) {
        if (Fabric.isInitialized()) {
            try {
                // With 64 MB total and 16 MB free, used is 48 MB; with a 256 MB max, available is
                // 208 MB, which counts heap the runtime may still grow into.
                val totalMem = mRuntime.totalMemory()
                val usedMem = totalMem - mRuntime.freeMemory()
                val availMem = mRuntime.maxMemory() - usedMem
                Crashlytics.setLong("used_memory", usedMem)
                Crashlytics.setLong("available_memory", availMem)
                // Extras are written after the memory keys, so an extra named used_memory or
                // available_memory overwrites them.
                getExtras(context)
                        .entries
                        .forEach { Crashlytics.setString(it.key, it.value) }
            } catch (e: Exception) {
                KLog.debug(logTag, "Unable to set extras", e)
                try {
                    // The key failure is sent as its own non-fatal report; the original exception
                    // is still logged afterwards by the caller.
                    Crashlytics.logException(e)
                } catch (ignored: Exception) {
                }
            }

        }
    }
}
