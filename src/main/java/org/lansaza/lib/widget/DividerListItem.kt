/*
 * Draws one rounded bar, horizontal or vertical, centred in the view. Its colour, thickness and
 * corner radius come from XML attributes or from the setters. onMeasure works out the bar's
 * rectangle from the measured size, the padding and the thickness, and onDraw only paints that
 * stored rectangle. So a thickness change needs a new layout pass before it shows. The companion
 * object also supplies a RecyclerView scroll listener that fades separate divider views in and
 * out, and it only acts when the list uses a LinearLayoutManager.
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
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.lansaza.lib.extensions.animateVisibility
import org.lansaza.lib.R.styleable as StyleableAttributes

/**
 * A view which show a horizontal or vertical line
 *
 */
class DividerListItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : View(
        context,
        attrs,
        defStyleAttr,
        defStyleRes,
    ) {
    /**
     * Created on first use; the init block reaches it through setDividerColor, so it exists before
     * the first draw.
     */
    private val lazyPaint =
        lazy {
            Paint()
        }

    /**
     * Set in onMeasure and reused by every onDraw.
     */
    private val bounds = RectF()
    private var dividerHeight = 1f
    private var dividerCornerRadius = 1f
    /**
     * Compared against LinearLayout.HORIZONTAL; any other value gives the vertical bar.
     */
    private var dividerOrientation: Int = 0

    init {
        context
            .obtainStyledAttributes(
                attrs,
                StyleableAttributes.ListDividerView,
                defStyleAttr,
                defStyleRes,
            ).apply {
                // Missing attributes fall back to white, 1px thick and square corners.
                setDividerColor(getColor(StyleableAttributes.ListDividerView_dividerColor, Color.WHITE))
                setDividerHeight(
                    getDimension(
                        StyleableAttributes.ListDividerView_dividerHeight,
                        1f,
                    ),
                )
                setDividerCornerRadius(
                    getDimension(
                        StyleableAttributes.ListDividerView_dividerCornerRadius,
                        0f,
                    ),
                )
                dividerOrientation = getInt(
                    StyleableAttributes.ListDividerView_dividerOrientation,
                    LinearLayout.HORIZONTAL,
                )
                // The typed array is recycled only after every value has been read from it.
                recycle()
            }

        isFocusable = false
        isClickable = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRoundRect(
            bounds,
            dividerCornerRadius,
            dividerCornerRadius,
            lazyPaint.value,
        )
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Horizontal bar: it spans the width inside the left and right padding, and its edges sit
        // half the thickness either side of the vertical middle. For example, a 20px tall view
        // with thickness 2 gets edges at 9 and 11.
        if (dividerOrientation == LinearLayout.HORIZONTAL) {
            val left = paddingLeft
            val top = measuredHeight / 2f + dividerHeight / 2f
            val right = measuredWidth - paddingRight.toFloat()
            val bottom = measuredHeight / 2f - dividerHeight / 2f
            bounds.set(left.toFloat(), top, right, bottom)
        } else {
            // Vertical bar: it spans the height inside the top and bottom padding and is
            // dividerHeight wide around the horizontal middle. Each branch uses only the padding
            // along the bar's length.
            val left = measuredWidth / 2f - dividerHeight / 2f

            val top = paddingTop.toFloat()

            val right = measuredWidth / 2f + dividerHeight / 2f
            val bottom = measuredHeight - paddingBottom.toFloat()
            bounds.set(left, top, right, bottom)
        }
    }

    fun setDividerColor(
        @ColorInt color: Int,
    ) {
        lazyPaint.value.color = color
        invalidate()
    }

    fun setDividerCornerRadius(size: Float) {
        dividerCornerRadius = size
        invalidate()
    }

    /**
     * Thickness feeds the rectangle computed in onMeasure, so a layout pass is requested as well
     * as a redraw.
     */
    fun setDividerHeight(size: Float) {
        dividerHeight = size
        requestLayout()
        invalidate()
    }

    companion object {
        /**
         * Creates a scroll listener that fades the given dividers in or out
         * depending on whether the list can still scroll in their direction.
         */
        fun createScrollListener(
            topDivider: View?,
            bottomDivider: View? = null,
            fadeDuration: Long = 100L,
        ): RecyclerView.OnScrollListener =
            FadeScrollListener(topDivider, bottomDivider, fadeDuration)

        private class FadeScrollListener(
            private val topDivider: View?,
            private val bottomDivider: View?,
            private val fadeDuration: Long,
        ) : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int,
            ) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager =
                    recyclerView.layoutManager as? LinearLayoutManager
                        ?: return

                // Only rechecks when the scroll direction could change the state: a visible top
                // divider when scrolling up (dy < 0), an invisible one when scrolling down. It is
                // shown while the first visible item position is above 0.
                topDivider?.takeIf { divider ->
                    (divider.isVisible && dy < 0) || (divider.isInvisible && dy > 0)
                }?.let { divider ->
                    divider.animateVisibility(
                        visible = layoutManager.findFirstVisibleItemPosition() > 0,
                        duration = fadeDuration,
                    )
                }

                // Mirrors the top divider in the other direction: it stays shown while the last
                // visible item comes before the final adapter item. With 10 items, it hides once
                // position 9 is visible.
                bottomDivider?.takeIf { divider ->
                    (divider.isVisible && dy > 0) || (divider.isInvisible && dy < 0)
                }?.let { divider ->
                    divider.animateVisibility(
                        visible = layoutManager.findLastVisibleItemPosition() < layoutManager.itemCount - 1,
                        duration = fadeDuration,
                    )
                }
            }
        }
    }
}
