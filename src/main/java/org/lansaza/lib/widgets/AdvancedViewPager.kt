/*
 * A ViewPager whose touch paging is controlled by a flag, and which reports page 0 as selected as
 * soon as it gets an adapter with at least one page.
 */
package org.lansaza.lib.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class AdvancedViewPager : ViewPager {

    internal var pageSelectedAction: ((Int) -> Unit)? = null
    private var pagingEnabled: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // While pagingEnabled is false, both touch overrides return false, so drags are neither
        // intercepted from child views nor turned into page scrolls.
        return if (pagingEnabled) {
            super.onInterceptTouchEvent(ev)
        } else false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (pagingEnabled) {
            super.onTouchEvent(ev)
        } else false
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        // A null adapter becomes -1 and an empty one has count 0, so only an adapter with one or
        // more pages fires pageSelectedAction with position 0.
        if ((adapter?.count ?: -1) > 0) {
            pageSelectedAction?.invoke(0)
        }
    }

}
