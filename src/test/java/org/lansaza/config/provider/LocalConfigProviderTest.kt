/*
 * Robolectric tests of LocalConfigProvider through its ConfigHelper, imported as Config. Settings
 * go through the content resolver, are stored as JSON in prefs.json under the app's "config"
 * directory, and are reloaded by a new provider instance. The tests cover change notification and
 * the package-only broadcast, skipping of unchanged values, recovery after a failed write, dump
 * and info queries, JSON null read as absent, fallback to a backup file, and cache-file helpers
 * that refuse names leading out of their folder. Rx IO work runs on the calling thread, so file
 * checks can follow each call directly.
 */
package org.lansaza.config.provider

import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Looper
import android.os.Process
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.config.provider.LocalConfigProvider.ConfigHelper as Config
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class LocalConfigProviderTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new File for the current prefs.json.
     */
    private val prefs get() = File(ctx.getDir("config", 0), "prefs.json")

    // The disk write runs on the calling thread, so each insert has written prefs.json on return.
    @Before
    fun writeOnCallingThread() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * Counts only config-changed broadcasts sent so far in this test.
     */
    private fun broadcasts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == Config.ACTION_CONFIG_CHANGED }

    /**
     * Creates a fresh provider instance, so later reads go to one that only has what it loaded
     * from disk.
     */
    private fun newProvider() = Robolectric.buildContentProvider(LocalConfigProvider::class.java).create()

    @Test
    fun keyWrittenThroughManifestProviderSurvivesNewInstance() {
        Config.setConfigString2(ctx, "settings_a", "1")
        // The resolver finds the provider declared for configUri, so the write went through a
        // LocalConfigProvider.
        assertTrue(ShadowContentResolver.getProvider(Config.configUri(ctx)) is LocalConfigProvider)
        assertEquals("1", Config.getConfigString2(ctx, "settings_a", "def"))
        shadowOf(Looper.getMainLooper()).idle()
        // The value is stored as a JSON string under its key.
        assertTrue(prefs.readText().contains("\"settings_a\":\"1\""))

        newProvider()
        assertEquals("1", Config.getConfigString2(ctx, "settings_a", "def"))
    }

    @Test
    fun changeNotifiesAndBroadcastsToPackageOnly_unchangedNothing() {
        var changes = 0
        // Observes the config URI and everything below it, since notifyForDescendants is true.
        ctx.contentResolver.registerContentObserver(Config.configUri(ctx), true,
            object : ContentObserver(null) { override fun onChange(selfChange: Boolean) { changes++ } })
        Config.setConfigString2(ctx, "settings_a", "1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, changes)
        // The broadcast names the app's own package, so it goes to this app alone.
        assertEquals(listOf(ctx.packageName), broadcasts().map { it.`package` })

        // With prefs.json deleted, writing the same value shows whether an unchanged value is
        // skipped: no notification, no broadcast and no new file follow.
        prefs.delete()
        Config.setConfigString2(ctx, "settings_a", "1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, changes)
        assertEquals(1, broadcasts().size)
        assertFalse(prefs.exists())
    }

    @Test
    fun failedWriteLeavesLaterChangesWrittenAndBroadcast() {
        val tmp = File(prefs.path + ".tmp").apply { mkdirs() } // the write of settings_a fails
        Config.setConfigString2(ctx, "settings_a", "1")
        // Removing the directory lets the next write succeed, and that write holds settings_b.
        tmp.delete()
        Config.setConfigString2(ctx, "settings_b", "2")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.readText().contains("\"settings_b\":\"2\""))
        // One broadcast in all is expected for the two changes after a single idle of the main
        // looper.
        assertEquals(1, broadcasts().size)
    }

    @Test
    fun dumpAndInfoQueries() {
        Config.setConfigString2(ctx, "settings_a", "1")
        // The dump path returns one row per key, name then JSON-encoded value, hence the quoted
        // "1".
        ctx.contentResolver.query(Uri.parse("content://${ctx.packageName}.config/dump"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("settings_a" to "\"1\"", it.getString(0) to it.getString(1))
        }
        // queryInfo reports the provider's process id, here the test process.
        assertEquals(Process.myPid(), Config.queryInfo(ctx)!!.pid)
    }

    @Test
    fun missingKeyGivesDefault_jsonNullReadsAsAbsent() {
        assertEquals("def", Config.getConfigString2(ctx, "settings_none", "def"))
        // Storing null makes a query for that key return no cursor at all.
        ctx.contentResolver.insert(Config.configUri(ctx), ContentValues().apply { putNull("settings_n") })
        assertNull(ctx.contentResolver.query(Uri.withAppendedPath(Config.configUri(ctx), "settings_n"), null, null, null, null))
        // A later real value for the same key reads back normally.
        Config.setConfigString2(ctx, "settings_n", "v")
        assertEquals("v", Config.getConfigString2(ctx, "settings_n", "def"))

        // A null written straight into the file also reads as absent after reload.
        prefs.writeText("{\"settings_f\":null}")
        newProvider()
        assertNull(ctx.contentResolver.query(Uri.withAppendedPath(Config.configUri(ctx), "settings_f"), null, null, null, null))
    }

    @Test
    fun unreadablePrefsFallsBackToBackup() {
        Config.setConfigString2(ctx, "settings_a", "1")
        Config.setConfigString2(ctx, "settings_a", "2") // the write backs up the "1" file first
        // A cut-off object and an empty file both count as unreadable, so each reload takes "1"
        // from the backup.
        for (broken in listOf("{\"settings_a\":", "")) {
            prefs.writeText(broken)
            newProvider()
            assertEquals("1", Config.getConfigString2(ctx, "settings_a", "def"))
        }
        // With the backup gone too, an unreadable file gives the caller's default.
        Config.backupFile(prefs).delete()
        prefs.writeText("{")
        newProvider()
        assertEquals("def", Config.getConfigString2(ctx, "settings_a", "def"))
    }

    @Test
    fun cacheFilesWrittenReadDatedDeleted() {
        Config.openCacheOutput(ctx, "cache", "a.json")!!.use { it.write("x".toByteArray()) }
        assertEquals("x", Config.readCache(ctx, "cache", "a.json"))
        assertTrue(Config.lastModified(ctx, "cache", "a.json") > 0)
        // deleteFile returns 1 for the removed file and 0 once it is gone; a missing file then
        // reads as "" and dates as -1.
        assertEquals(1, Config.deleteFile(ctx, "cache", "a.json"))
        assertEquals(0, Config.deleteFile(ctx, "cache", "a.json"))
        assertEquals("", Config.readCache(ctx, "cache", "a.json"))
        assertEquals(-1L, Config.lastModified(ctx, "cache", "a.json"))
    }

    @Test
    fun pathsOutsideTheirFolderRefused() {
        val outside = File(ctx.getDir("cache2", 0), "f").apply { writeText("secret") }
        // The name climbs out of the cache folder into the app_cache2 directory that getDir
        // created.
        val name = "../app_cache2/f"
        assertEquals("", Config.readCache(ctx, "cache", name))
        assertEquals(-1L, Config.lastModified(ctx, "cache", name))
        assertEquals(0, Config.deleteFile(ctx, "cache", name))
        assertNull(Config.openCacheOutput(ctx, "cache", name))
        // Every helper refused the name, so the outside file is unchanged.
        assertEquals("secret", outside.readText())
        // An empty name gives no stream.
        assertNull(Config.openCacheStream(ctx, "cache", ""))
    }
}
