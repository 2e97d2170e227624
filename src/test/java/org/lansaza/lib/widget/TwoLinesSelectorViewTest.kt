/*
 * Creates TwoLinesSelectorView from attributes and reads back its inner MaterialCardView and text
 * views by id. It checks the title and text shown, the stroke width in pixels, and that the view's
 * selected state reaches the card both at creation and when set later.
 */
package org.lansaza.lib.widget

import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.R
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwoLinesSelectorViewTest {

    @Test
    fun showsBothLinesAndMirrorsSelection() {
        val view = TwoLinesSelectorView(activity(), xml(R.attr.selectorTitle to "Units", R.attr.selectorText to "Metric",
            R.attr.selectorSelected to "true", R.attr.selectorStrokeWidth to "3px"))
        val card = view.findViewById<MaterialCardView>(R.id.selector_card)!!
        assertEquals("Units", view.findViewById<TextView>(R.id.selector_title)!!.text.toString())
        assertEquals("Metric", view.findViewById<TextView>(R.id.selector_text)!!.text.toString())
        // A "3px" dimension arrives as exactly 3, because px values get no density scaling.
        assertEquals(3, card.strokeWidth)
        assertTrue(view.isSelected && card.isSelected)
        view.isSelected = false
        assertFalse(card.isSelected)
    }
}
