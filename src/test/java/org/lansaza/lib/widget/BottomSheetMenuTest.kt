/*
 * Inflates a BottomSheetMenu with a title and subtitle from attributes and adds an icon item, an
 * action item, a divider and a switch. The test checks the rows' texts, that taps reach either the
 * menu's itemClickAction or the item's own action, the divider's drawn colour, and that setLoading
 * swaps the content for the progress view.
 */
package org.lansaza.lib.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.R
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets drawing into the bitmap produce real pixels for the divider check.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BottomSheetMenuTest {

    @Test
    fun itemsSwitchAndLoading() {
        val activity = activity()
        val menu = BottomSheetMenu(activity, xml(R.attr.menuTitle to "Share", R.attr.menuSubTitle to "2 apps"))
        activity.setContentView(menu)
        val clicked = mutableListOf<Any>()
        menu.itemClickAction = { clicked += it }
        val open = BottomSheetMenu.IconItem(android.R.drawable.ic_menu_share, text = "Open", itemId = 7)
        val sync = BottomSheetMenu.SwitchItem(android.R.drawable.ic_menu_share, text = "Sync")
        listOf(open, BottomSheetMenu.BottomSheetMenuItemAction(text = "Rate", desc = "In the store",
            action = { clicked += "rate" }), BottomSheetMenu.DividerItem(), sync).forEach(menu::addItem)
        idle()
        val rows = menu.findViewById<LinearLayout>(R.id.bottom_sheet_menu_items)!!
        // Rows keep insertion order, so the divider is child 2 and the switch is row 3.
        val row = { i: Int -> rows.getChildAt(i) as IconListItem }
        assertEquals("Share", menu.findViewById<TextView>(R.id.bottom_sheet_menu_title)!!.text)
        assertEquals(listOf("Open", "Rate", "In the store"), listOf(row(0).title, row(1).title, row(1).text).map { it.toString() })

        listOf(0, 1, 3).forEach { row(it).findViewById<View>(R.id.list_item_content)!!.tap() }
        // Icon and switch items reach itemClickAction as themselves; the action item runs its own
        // lambda instead.
        assertEquals(listOf(open, "rate", sync), clicked)
        // The switch is toggled before the callback runs.
        assertTrue(row(3).isSwitchVisible && row(3).isChecked)

        // The divider row draws its line in the default light gray.
        val divider = rows.getChildAt(2)
        val bitmap = Bitmap.createBitmap(divider.width, divider.height, Bitmap.Config.ARGB_8888)
        divider.draw(Canvas(bitmap))
        // Samples the centre column and keeps the most opaque pixel, so the line's exact row need
        // not be known.
        val line = (0 until bitmap.height).map { bitmap.getPixel(bitmap.width / 2, it) }.maxBy { Color.alpha(it) }
        // Red and blue must fall within 0xCA..0xCE; green is not checked.
        assertTrue(Color.alpha(line) > 0 && Color.red(line) in 0xCA..0xCE && Color.blue(line) in 0xCA..0xCE)

        val content = menu.findViewById<View>(R.id.bottom_sheet_menu_content)!!
        val progress = menu.findViewById<View>(R.id.bottom_sheet_menu_progress)!!
        // setLoading(true) hides the content for the progress view, and false swaps them back.
        menu.setLoading(true)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(content.visibility, progress.visibility))
        menu.setLoading(false)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(content.visibility, progress.visibility))
    }
}
