/*
 * Builds remote config values for the library to read. encodeSeeded undoes the library's list
 * decoding, encodePlain gives unpadded Base64, and remoteConfigSource writes the values to a
 * temporary properties file named by system properties before resetting Firebase.
 * serveRemoteConfig then starts, fetches and activates, so the tests read the values through
 * KeyRotator, RemoteConfigHelper and FeaturedConfig.
 */
package org.lansaza.lib.remoteconfig

import android.os.Looper
import android.util.Base64
import com.google.firebase.FirebaseApp
import java.io.File
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.lansaza.lib.firebase.RemoteConfigHelper as FetchingHelper

/** This test's own seed (the environment's, when one is set there). */
private val seed: String get() = System.getenv("REMOTE_CONFIG_SEED") ?: "lib-own-seed-16b"

/**
 * Base64 without line breaks, then the trailing '=' trimmed: 1, 2 or 3 bytes give 2, 3 or 4
 * characters.
 */
private fun unpadded(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP).trimEnd('=')

/** Test data: a plain list encoded for this test's seed, the inverse of the library's decoding. */
internal fun encodeSeeded(plain: String): String {
    // The steps run in order: deflate, Base64, pad with spaces to a multiple of 16, AES-encrypt,
    // unpadded Base64, reverse.
    val deflater = Deflater().apply { setInput(plain.toByteArray()); finish() }
    val buffer = ByteArray(4096)
    // NoPadding needs whole 16-byte blocks, so 30 Base64 characters become (30 + 15) / 16 * 16 =
    // 32, with two spaces.
    val text = Base64.encodeToString(buffer.copyOf(deflater.deflate(buffer)), Base64.NO_WRAP).let { it.padEnd((it.length + 15) / 16 * 16, ' ') }
    // The seed's bytes are the key, so their count must be an AES key length (16, 24 or 32).
    val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(seed.toByteArray(), "AES")) }
    return unpadded(cipher.doFinal(text.toByteArray())).reversed()
}

internal fun encodePlain(text: String) = unpadded(text.toByteArray())

/** Serves [values] as the remote source, with this test's seed and a fresh Firebase app, so the next fetch reads them. */
internal fun remoteConfigSource(values: Map<String, String>) {
    val file = File.createTempFile("lib-remote-config", ".properties").apply { deleteOnExit() }
    file.writeText(values.entries.joinToString("\n") { "${it.key}=${it.value}" })
    System.setProperty("REMOTE_CONFIG_SOURCE", file.path)
    System.setProperty("REMOTE_CONFIG_SEED", seed)
    FirebaseApp.clearInstancesForTest()
    FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
}

/** Serves [values] as the remote source, then starts, fetches and activates as the library does. */
internal fun serveRemoteConfig(values: Map<String, String>) {
    remoteConfigSource(values)
    FirebaseConfig.init(RuntimeEnvironment.getApplication())
    FetchingHelper.fetchConfig(true)
    // Idling the main looper runs the tasks the fetch queued there before the test reads values.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    /**
     * Peeks and consumes with true until peekNext returns null, collecting every key handed out.
     */
    private fun drain(rotator: KeyRotator) = generateSequence { rotator.peekNext()?.also { rotator.consumeNext(true) } }.toList()

    @Test
    fun keyRotatorGroupsDecodedListsAndRotates() {
        // Seven keys k0..k6: offset 1 with step 2 takes indices 1 and 4, since 7 is past the end.
        serveRemoteConfig(mapOf("data_alt_one_rnd" to encodeSeeded("k0,k1,k2,k3,k4,k5,k6"), "data_alt_one_main" to encodeSeeded("m0")))
        assertTrue(RemoteConfigHelper.getLastUpdateTime() > 0)

        // stride is step + 1, from offset; removed keys do not come back
        assertEquals(setOf("k1", "k4"), drain(KeyRotator.Builder().addGroupWithOffsets("data_alt_one_rnd", "g", 2, 1).build()).toSet())
        assertEquals(7, drain(KeyRotator.Builder().addGroup("data_alt_one_rnd", "g").build()).size)

        // Groups are tried in the order added: 'even' holds 0, 2, 4, 6; 'none' starts at 7 and is
        // empty; 'odd' holds 1, 3, 5; 'unset' names a key that is not served.
        val rotator = KeyRotator.Builder()
            .addGroupWithOffsets("data_alt_one_rnd", "even", 1, 0)
            .addGroupWithOffsets("data_alt_one_rnd", "none", 0, 7)
            .addGroupWithOffsets("data_alt_one_rnd", "odd", 1, 1)
            .addGroup("data_alt_five_main", "unset")
            .addGroup("data_alt_one_main", "app")
            .build()
        val first = rotator.peekNext()
        assertTrue(first in listOf("k0", "k2", "k4", "k6"))
        assertEquals(first, rotator.peekNext())
        assertEquals("even", rotator.groupId)
        // Consuming with true moves past the empty 'none' to 'odd'; with false it moves past the
        // empty 'unset' to 'app', and once that is spent it returns null.
        assertTrue(rotator.consumeNext(true) in listOf("k1", "k3", "k5"))
        assertEquals("odd", rotator.groupId)
        assertEquals("m0", rotator.consumeNext(false))
        assertNull(rotator.consumeNext(false))
        assertEquals("app", rotator.groupId)

        rotator.clear()
        assertEquals("even", rotator.groupId)
        val again = rotator.peekNext()
        // The key consumed with true is not offered again after clear, so the next pick from
        // 'even' differs.
        assertNotEquals(first, again)
        assertTrue(again in listOf("k0", "k2", "k4", "k6"))
    }

    @Test
    fun decodedStringsTakeUnpaddedValues() {
        serveRemoteConfig(mapOf("a" to encodePlain("x"), "b" to encodePlain("xy"), "c" to encodePlain("xyz"),
            "bad" to "x", "min_release_p" to " 12 ", "min_release_q" to "soon"))
        // Unpadded values of one, two and three bytes all decode; text that is not Base64 and a
        // missing key both give an empty string.
        assertEquals(listOf("x", "xy", "xyz", "", ""), listOf("a", "b", "c", "bad", "missing").map { RemoteConfigHelper.getDecodedString(it) })
        assertEquals(listOf(12, 0, 0), listOf("p", "q", "r").map { RemoteConfigHelper.getMinRelease(it) })
    }

    @Test
    fun featuredListsPutNonProFirstAndHideListedFreePackages() {
        val entries = """{"entries":[{"pkg":"a.pro","pro":1},{"pkg":"b.free"},{"pkg":"c.pro","pro":2},{"pkg":"d.free","pro":0}]}"""
        serveRemoteConfig(mapOf("featured_kwgt" to encodePlain(entries), "featured_klwp" to encodePlain("[1]")))
        val app = RuntimeEnvironment.getApplication()

        // Entries without pro or with pro 0 come first, then the pro entries in order; a JSON
        // array instead of an object yields no items.
        assertEquals(listOf("b.free", "d.free", "a.pro", "c.pro"), FeaturedConfig.getConfig("featured_kwgt")!!.items.map { it.pkg })
        assertEquals(0, FeaturedConfig.getConfig("featured_klwp")!!.items.size)
        assertNull(FeaturedConfig.getConfig(" "))
        // Matching ignores case; the app's own package and null are not shown, while pro and
        // unlisted packages are.
        assertFalse(FeaturedConfig.canShowPackage(app, "B.Free"))
        assertFalse(FeaturedConfig.canShowPackage(app, app.packageName))
        assertFalse(FeaturedConfig.canShowPackage(app, null))
        assertTrue(FeaturedConfig.canShowPackage(app, "a.pro"))
        assertTrue(FeaturedConfig.canShowPackage(app, "e.other"))
    }
}
