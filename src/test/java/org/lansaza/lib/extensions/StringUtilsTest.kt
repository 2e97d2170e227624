/*
 * Exercises the string extensions against fixed samples: bounded subsequences, ASCII stripping and
 * title case, script detection, and the Base64 and MD5 helpers.
 */
package org.lansaza.lib.extensions

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringUtilsTest {

    @Test
    fun safeSubSequenceStaysInBounds() {
        // Out-of-range bounds are clamped, so -5..99 returns the whole word; a reversed range, an
        // empty string or a null receiver yields null.
        assertEquals("hello", "hello".safeSubSequence(-5, 99))
        assertNull("hello".safeSubSequence(3, 1))
        assertNull("".safeSubSequence(0, 5))
        assertNull(null.safeSubSequence(0, 1))
    }

    @Test
    fun textCleanupAndTitleCase() {
        // The accented letters, the bell and the tab are dropped and the ends trimmed, while the
        // inner space stays.
        assertEquals("Hllo wrld", "  Héllo\u0007 wörld\t ".stripNonAscii())
        assertEquals("abc", "ABC é".stripNonAscii(toLowerCase = true))
        assertEquals("", null.stripNonAscii())
        assertEquals("Hello Big  World Ök", "hello big  world ök".toTitleCase())
    }

    @Test
    fun scriptOfText() {
        // Mixed 'abc日本' is expected as CJK; a signed number with a comma counts as NUMBER, and
        // empty text falls back to LATIN.
        val samples = mapOf("abc日本" to UnicodeTextType.CJK, "Привет" to UnicodeTextType.CYRILLIC, "مرحبا" to UnicodeTextType.ARABIC,
            "ひらがな" to UnicodeTextType.HIRAGANA, "カタカナ" to UnicodeTextType.KATAKANA, "Ελλάδα" to UnicodeTextType.GREEK,
            "-12,5" to UnicodeTextType.NUMBER, "12a" to UnicodeTextType.LATIN, "" to UnicodeTextType.LATIN)
        assertEquals(samples, samples.mapValues { it.key.detectUnicodeTextType() })
    }

    @Test
    fun base64AndMd5() {
        assertEquals("héllo", "héllo".encodeBase64().decodeBase64())
        assertEquals("aGk=", "hi".encodeBase64())
        assertEquals("", "not base64!".decodeBase64())
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5Hash())
    }
}
