/*
 * Registers KTypeface with Iconics and checks that it is found by its 'kst' prefix and through its
 * icon. Its one icon, 'kst_logo', must map to 'K' with the braced formatted name, and getTypeface
 * must return the same loaded font on repeat calls.
 */
package org.lansaza.lib.icons

import android.graphics.Typeface
import org.robolectric.RuntimeEnvironment
import com.mikepenz.iconics.Iconics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KTypefaceTest {

    @Test
    fun iconicsFindsTheFontAndItsIcon() {
        val context = RuntimeEnvironment.getApplication()
        // Iconics is initialised before the font is registered and looked up.
        Iconics.init(context)
        Iconics.registerFont(KTypeface)
        assertSame(KTypeface, Iconics.findFont(context, "kst"))
        assertTrue(Iconics.iconExists(context, "kst_logo"))

        val icon = KTypeface.getIcon("kst_logo")
        assertEquals('K', icon.character)
        assertEquals("{kst_logo}", icon.formattedName)
        assertSame(KTypeface, Iconics.findFont(icon))
        assertEquals(mapOf("kst_logo" to 'K'), KTypeface.characters)
        // The font comes from the asset, not the fallback, and is loaded once.
        val typeface = KTypeface.getTypeface(context)
        assertNotSame(Typeface.DEFAULT, typeface)
        assertSame(typeface, KTypeface.getTypeface(context))
    }
}
