/*
 * Builds CheckableIconActionCard from attributes given as a layout would, then checks what it
 * shows and how it reacts to taps. In checkbox mode, title and text come back capitalised, and
 * each tap on the content view flips the check. An inactive card is neither clickable nor shows a
 * check box until setActive(true). The card is set as the activity's content before any tap, so
 * that the click tap() posts can run when the looper idles.
 */
package org.lansaza.lib.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.R
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckableIconActionCardTest {

    @Test
    fun checkboxModeToggles() {
        val activity = activity()
        // Mode "1" is the one under which the check box shows, as the assertion below expects. The
        // check starts true, so the two taps should report false and then true.
        val card = CheckableIconActionCard(activity, xml(R.attr.cardMode to "1", R.attr.cardChecked to "true",
            R.attr.cardTitle to "wi-fi only", R.attr.cardText to "saves data", R.attr.cardTextMaxLines to "2"))
        activity.setContentView(card)
        val seen = mutableListOf<Boolean>()
        card.setOnClickListener { seen += card.isChecked }
        // Runs the main looper's due work before the text, line limit and state are read.
        idle()
        assertEquals(listOf("Wi-fi only", "Saves data"), listOf(card.title, card.text).map { it.toString() })
        assertEquals(2, card.textMaxLines)
        assertTrue(card.isCheckBoxVisible && card.isChecked)

        card.findViewById<View>(R.id.card_content)!!.tap()
        card.findViewById<View>(R.id.card_content)!!.tap()
        // The card's own listener runs after the switch has toggled.
        assertEquals(listOf(false, true), seen)
    }

    @Test
    fun inactiveStateFromXmlAndCode() {
        val activity = activity()
        val card = CheckableIconActionCard(activity, xml(R.attr.cardActive to "false"))
        val content = card.findViewById<View>(R.id.card_content)!!
        assertFalse(card.isActive || card.isClickable || card.isCheckBoxVisible)
        // An inactive card's content gets a transparent ColorDrawable. Once the card is active,
        // the background is some other drawable, which is checked only by its type.
        assertEquals(Color.TRANSPARENT, (content.background as ColorDrawable).color)

        card.setActive(true)
        assertTrue(card.isActive && card.isClickable)
        assertFalse(content.background is ColorDrawable)
    }
}
