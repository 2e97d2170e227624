package org.lansaza.lib.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.lansaza.lib.R

/**
 * An advanced version of [androidx.viewpager.widget.ViewPager] which adds few useful features
 */
class AdvancedViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var scroller: DurationScroller? = null
    private var swipeable: Boolean = true

    var onPageSelected: ((position: Int) -> Unit)? = null

    /**
     * Helper to provide access to last page to outside objects
     */
    val isOnLastPage: Boolean
        get() = currentItem + 1 >= (adapter?.count ?: childCount)

    init {
        context.obtainStyledAttributes(attrs, R.styleable.AdvancedViewPager).apply {
            swipeable = getBoolean(R.styleable.AdvancedViewPager_swipeable, true)
            recycle()
        }

        addOnPageChangeListener(
            object : OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    this@AdvancedViewPager.onPageSelected?.invoke(position)
                }
            }
        )

        // Inject modified smooth scroller
        try {
            // Reflection swaps ViewPager's private field "mScroller" for a DurationScroller, so
            // every smooth page change passes through startScroll below and gets its duration
            // scaled.
            val scrollerField =
                ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val interpolatorField =
                ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true
            // get(null) reads "sInterpolator" as a static field. The same interpolator is reused,
            // so only the duration changes and the easing curve stays the same.
            val interpolator = interpolatorField.get(null) as Interpolator
            // If either field lookup or the cast throws, scroller stays null and the stock
            // scroller is kept. setScrollDurationFactor then does nothing.
            scroller = DurationScroller(context, interpolator)
            scrollerField.set(this, scroller)
        } catch (e: Exception) {
            // do nothing..
        }

    }

    /**
     * Moves to next page or to the first page if it was at the end
     */
    fun goToNextPage() {
        // Wraps around. With 4 pages, item 3 goes to (3 + 1) % 4 = 0. When no adapter is set,
        // childCount is used as the page count. With no pages there is nothing to move to.
        val count = adapter?.count ?: childCount
        if (count > 0) currentItem = (currentItem + 1) % count
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // When not swipeable, both touch handlers return false, so drags are never intercepted or
        // handled. Pages can still change through currentItem.
        return if (swipeable) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (swipeable) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        // Reports the shown position, 0 or a restored one, so the initial page reaches
        // onPageSelected as well as later ones. A null or empty adapter reports nothing.
        if (adapter != null && adapter.count > 0) {
            onPageSelected?.invoke(currentItem)
        }
    }

    fun setScrollDurationFactor(scrollFactor: Double) {
        scroller?.scrollFactor = scrollFactor
    }

    /* -------------------------------------------------------------------------------------------
     * We're using a custom scroller only to apply a duration factor to the scrolling animation
     * ------------------------------------------------------------------------------------------- */

    private class DurationScroller @JvmOverloads constructor(
        context: Context?,
        interpolator: Interpolator,
        var scrollFactor: Double = 1.0
    ) : Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // For example, 600 ms with a factor of 0.5 becomes 300 ms. toInt truncates any
            // fraction.
            super.startScroll(startX, startY, dx, dy, (duration * scrollFactor).toInt())
        }
    }
}
