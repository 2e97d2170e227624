/*
 * Builds IconListItem from layout-style attributes and checks how its type, check, active state,
 * suffix and content enabling show. Types are chosen by number: "3" gives a check box, "2" a
 * progress bar and "4" a switch, as the assertions show. Taps go to the content view, so the item
 * is set in the activity and the looper idled first, letting the posted click run.
 */
package org.lansaza.lib.widget

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.R
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IconListItemTest {

    @Test
    fun statesFromXmlAndClicks() {
        val activity = activity()
        val item = IconListItem(activity, xml(R.attr.itemTitle to "network", R.attr.itemSuffix to "pro plan",
            R.attr.itemText to "wi-fi only", R.attr.itemType to "3", R.attr.itemChecked to "true",
            R.attr.itemActive to "false"))
        activity.setContentView(item)
        idle()
        val content = item.findViewById<View>(R.id.list_item_content)!!
        val suffix = item.findViewById<View>(R.id.list_item_suffix)!!
        // From lowercase input, title and suffix come back with each word capitalised and the text
        // with only its first letter.
        assertEquals(listOf("Network", "Pro Plan", "Wi-fi only"), listOf(item.title, item.suffix, item.text).map { it.toString() })
        assertTrue(suffix.visibility == View.VISIBLE && item.isCheckBoxVisible && item.isChecked)

        // Inactive, a tap does nothing; active again, it toggles the check box.
        assertFalse(item.isActive)
        // While the item is inactive, the tap leaves the check as set from XML.
        content.tap()
        assertTrue(item.isChecked)
        item.isActive = true
        content.tap()
        assertFalse(item.isChecked)

        // A blank suffix hides; disabled content is dimmed.
        item.suffix = " "
        // A suffix of only whitespace counts as blank, and its view becomes GONE rather than
        // INVISIBLE.
        assertEquals(View.GONE, suffix.visibility)
        item.isContentEnabled = false
        assertTrue(content.alpha < 1f && !item.isContentEnabled)
    }

    @Test
    fun progressAndSwitchTypes() {
        val activity = activity()
        // The progress type starts unchecked, and itemTextEnabled "false" turns off textEnabled.
        val progress = IconListItem(activity, xml(R.attr.itemType to "2", R.attr.itemTextEnabled to "false"))
        assertTrue(progress.showProgressBar && !progress.textEnabled && !progress.isChecked)
        val switch = IconListItem(activity, xml(R.attr.itemType to "4"))
        activity.setContentView(switch)
        idle()
        // The switch starts unchecked, so one tap turns it on.
        switch.findViewById<View>(R.id.list_item_content)!!.tap()
        assertTrue(switch.isSwitchVisible && switch.isChecked)
    }
}
