/*
 * A divider line view that draws one rounded bar in the middle of its measured area, plus a
 * factory for scroll listeners that fade such dividers. The bar's color, thickness, corner radius
 * and orientation come from XML attributes in the constructor. onMeasure turns the thickness and
 * padding into `bounds`, and onDraw only paints that rectangle. Because of this, anything that
 * changes the bar's geometry must trigger a new measure pass. The companion builds a RecyclerView
 * scroll listener that shows or hides top and bottom dividers based on which items are visible.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.lansaza.lib.R
import org.lansaza.lib.extensions.animateVisibility

class ListDividerView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    View(context, attrs, defStyleAttr, defStyleRes) {
    // Created on first access, which is the setDividerColor call made in the init block.
    private val paint: Paint by lazy { Paint() }
    private val bounds = RectF()
    // Thickness of the bar across its length; the value read from XML replaces this default in
    // init.
    private var dividerHeight: Float = 1f
    private var dividerCornerRadius = 1f
    // Compared with LinearLayout.HORIZONTAL (0). Only the init block sets it, so the orientation
    // stays fixed for the life of the view.
    private var dividerOrientation = 0

    init {
        // Attributes that are missing fall back to white, 1 px thick, radius 0 and horizontal.
        context.obtainStyledAttributes(attrs, R.styleable.ListDividerView, defStyleAttr, defStyleRes).apply {
            setDividerColor(getColor(R.styleable.ListDividerView_dividerColor, Color.WHITE))
            setDividerHeight(getDimension(R.styleable.ListDividerView_dividerHeight, 1f))
            setDividerCornerRadius(getDimension(R.styleable.ListDividerView_dividerCornerRadius, 0f))
            dividerOrientation = getInt(R.styleable.ListDividerView_dividerOrientation, LinearLayout.HORIZONTAL)
            // Returns the TypedArray for reuse, so it must come after the last attribute read.
            recycle()
        }
        // Setup view properties
        isFocusable = false
        isClickable = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws whatever onMeasure last stored in `bounds`, so nothing sensible is painted before
        // the first measure.
        canvas.drawRoundRect(bounds, dividerCornerRadius, dividerCornerRadius, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Orientation 0 draws a line across the width, anything else a line along the height
        if (dividerOrientation == LinearLayout.HORIZONTAL) {
            // The bar is centred vertically and inset by the horizontal padding. For example,
            // measuredHeight 20 and dividerHeight 2 give vertical edges at 11 and 9.
            bounds.set(
                paddingLeft.toFloat(),
                (measuredHeight / 2f + dividerHeight / 2f),
                measuredWidth - paddingRight.toFloat(),
                (measuredHeight / 2f - dividerHeight / 2f)
            )
        } else {
            // The bar is centred horizontally. For example, measuredWidth 10 and dividerHeight 4
            // give x from 3 to 7, and it runs from paddingTop to measuredHeight minus
            // paddingBottom.
            bounds.set(
                (measuredWidth / 2f - dividerHeight / 2f),
                paddingTop.toFloat(),
                (measuredWidth / 2f + dividerHeight / 2f),
                measuredHeight - paddingBottom.toFloat()
            )
        }
    }

    // Color and radius do not affect `bounds`, so a redraw is enough.
    fun setDividerColor(@ColorInt color: Int) {
        paint.color = color
        invalidate()
    }

    fun setDividerCornerRadius(radius: Float) {
        dividerCornerRadius = radius
        invalidate()
    }

    fun setDividerHeight(height: Float) {
        dividerHeight = height
        // Needed because `bounds` is recomputed only in onMeasure; invalidate alone would keep the
        // old thickness.
        requestLayout()
        invalidate()
    }

    companion object ListDividerFactory {

        /**
         * Create a scroll listener that fades the given dividers in or out while the list scrolls
         */
        fun createFadeListener(
            topDivider: View?,
            bottomDivider: View? = null,
            fadeDuration: Long = 100
        ): RecyclerView.OnScrollListener {
            // Each call returns a new listener that holds references to the given views.
            return FadeScrollListener(topDivider, bottomDivider, fadeDuration)
        }

        /**
         * Internal class for handling scroll events and showing/hiding dividers
         */
        private class FadeScrollListener(
            private val topDivider: View?,
            private val bottomDivider: View?,
            private val fadeDuration: Long
        ) : RecyclerView.OnScrollListener() {

            /**
             * Nothing happens unless the list uses a LinearLayoutManager, because both checks rely
             * on its visible-position queries.
             */
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

                // Logic for top divider
                if (topDivider != null) {
                    // The top divider is re-evaluated only when it is VISIBLE and the list scrolls
                    // up, or INVISIBLE and the list scrolls down. Its target is visible when the
                    // first visible position is above 0, so at position 0 it hides. A GONE divider
                    // is never touched.
                    val showOnScrollUp = topDivider.visibility == View.VISIBLE && dy < 0
                    val showOnScrollDown = topDivider.visibility == View.INVISIBLE && dy > 0

                    if (showOnScrollUp || showOnScrollDown) {
                        topDivider.animateVisibility(
                            visible = layoutManager.findFirstVisibleItemPosition() > 0,
                            duration = fadeDuration
                        )
                    }
                }

                // Logic for bottom divider
                if (bottomDivider != null) {
                    // The bottom divider mirrors the top one. It should be visible while the last
                    // visible index is below itemCount minus 1: with 10 items and index 9 showing,
                    // it hides. In an empty list the position -1 is not below -1, so it hides.
                    val showOnScrollDown = bottomDivider.visibility == View.VISIBLE && dy > 0
                    val showOnScrollUp = bottomDivider.visibility == View.INVISIBLE && dy < 0

                    if (showOnScrollDown || showOnScrollUp) {
                        bottomDivider.animateVisibility(
                            visible = layoutManager.findLastVisibleItemPosition() < layoutManager.itemCount - 1,
                            duration = fadeDuration
                        )
                    }
                }
            }
        }
    }
}
