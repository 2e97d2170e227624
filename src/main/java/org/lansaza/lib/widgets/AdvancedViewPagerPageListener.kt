/*
 * Forwards ViewPager page selections to the pager's pageSelectedAction, and pager must be assigned
 * before any page is selected or the lateinit access throws.
 */
package org.lansaza.lib.widgets

import androidx.viewpager.widget.ViewPager

internal class AdvancedViewPagerPageListener : ViewPager.OnPageChangeListener {

    lateinit var pager: AdvancedViewPager

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {
        pager.pageSelectedAction?.invoke(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }
}
