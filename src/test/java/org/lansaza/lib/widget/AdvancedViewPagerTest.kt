/*
 * Builds an AdvancedViewPager with swipeable off and checks its scroller class by reflection. It
 * then drives the pager with a three-page adapter: goToNextPage wraps from the last page to the
 * first, onPageSelected reports each move, isOnLastPage follows currentItem, and touches are
 * ignored.
 */
package org.lansaza.lib.widget

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.R
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvancedViewPagerTest {

    @Test
    fun wrapsAroundAndReportsSelectedPages() {
        val activity = activity()
        val pager = AdvancedViewPager(activity, xml(R.attr.swipeable to "false"))
        activity.setContentView(pager)
        // The pager's own scroller was swapped in through the private ViewPager fields.
        val scroller = ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }.get(pager)
        assertEquals("DurationScroller", scroller.javaClass.simpleName)

        // No pages yet: there is nothing to move to.
        pager.goToNextPage()
        // Registered after the empty-pager call, so that call can add nothing.
        val selected = mutableListOf<Int>()
        pager.onPageSelected = { selected += it }
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                TextView(container.context).apply { text = "page $position"; container.addView(this) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        idle()
        repeat(3) { pager.goToNextPage(); idle(1000) }
        // The leading 0 comes with the adapter; three steps from page 0 of three go 1, 2 and back
        // to 0.
        assertEquals(listOf(0, 1, 2, 0), selected)
        assertFalse(pager.isOnLastPage)
        pager.currentItem = 2
        assertTrue(pager.isOnLastPage)

        // Not swipeable: touches are neither intercepted nor handled.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        // With ||, onTouchEvent runs only when interception returns false; both must return false.
        assertFalse(pager.onInterceptTouchEvent(down) || pager.onTouchEvent(down))
    }
}
