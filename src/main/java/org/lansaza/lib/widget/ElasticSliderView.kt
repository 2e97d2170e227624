/*
 * A touch slider draws a centre bar with fading tick marks on either side and shifts the whole
 * drawing as the finger drags. The further the drag, the shorter the interval at which it calls
 * onSlideCallback with a direction of 1 or -1. onTouchEvent passes every event to a
 * GestureDetector: onScroll turns drag distance into currentStepMillis, and onSingleTapUp fires a
 * single step. dispatchSlide invokes the callback and reposts itself on slideHandler while the
 * interval stays above zero.
 */
package org.lansaza.lib.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import org.lansaza.lib.R
import org.lansaza.lib.extensions.dpToPx
import org.lansaza.lib.extensions.interpolateColor
import kotlin.math.abs
import kotlin.math.roundToInt

class ElasticSliderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes), GestureDetector.OnGestureListener {

    /**
     * Holds the pending repeat. stepRunnable calls dispatchSlide with no direction, so each repeat
     * takes its sign from centerOffset.
     */
    private val slideHandler = Handler()
    private val stepRunnable = Runnable { dispatchSlide() }

    /**
     * Delay between repeated steps. 0 means no repeating. onScroll sets it, and lifting the finger
     * resets it.
     */
    private var currentStepMillis: Long = 0L
    /**
     * Non-null from onDown until the finger lifts. While it is set, onDraw doubles the centre
     * bar's width.
     */
    private var lastMotionEventX: Float? = null
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Horizontal shift applied to the whole drawing. onScroll clamps it to ±centerMoveRange.
     */
    private var centerOffset: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private var paint = Paint()
    /**
     * Speed level 1 gives an interval close to slideStepMillisStart, and level MAX_STEPS gives
     * exactly slideStepMillisEnd.
     */
    var slideStepMillisStart = 1000L
    var slideStepMillisEnd = 100L

    var onSlideCallback: ((Int, ElasticSliderView) -> Unit)? = null

    @ColorInt
    var centerColor: Int = Color.RED

    @ColorInt
    var stepStartColor: Int = Color.parseColor("#AAFFFFFF")

    @ColorInt
    var stepEndColor: Int = Color.parseColor("#11FFFFFF")

    var stepStrokeSize: Int = 1.dpToPx().toInt()

    var centerStrokeSize: Int = 2.dpToPx().toInt()
    var cornerRadius = 1.dpToPx()

    var stepDistance: Int = 8.dpToPx().toInt()

    private val gestureDetector by lazy { GestureDetector(context, this) }

    /**
     * Example: width 300, padding 10 on each side and centre stroke 8 give (300 - 20 - 16) / 2 =
     * 132.
     */
    private val centerMoveRange: Float get() = (measuredWidth - paddingLeft - paddingRight - centerStrokeSize * 2f) / 2

    private val centerX: Float
        get() = measuredWidth / 2f

    private val stepWidth: Int get() = centerStrokeSize + stepDistance

    /**
     * Defaults read here can differ from the property initializers, e.g. cornerRadius falls back
     * to 0 rather than 1dp.
     */
    init {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.ElasticSliderView,
            defStyleAttr,
            defStyleRes
        ).let { styledAttrs ->
            centerColor = styledAttrs.getColor(
                R.styleable.ElasticSliderView_elasticSlidePrimaryColor,
                Color.RED
            )
            stepStartColor = styledAttrs.getColor(
                R.styleable.ElasticSliderView_elasticSlideStepStartColor,
                Color.parseColor("#99FFFFFF")
            )
            stepEndColor = styledAttrs.getColor(
                R.styleable.ElasticSliderView_elasticSlideStepEndColor,
                Color.parseColor("#00FFFFFF")
            )
            cornerRadius = styledAttrs.getDimension(
                R.styleable.ElasticSliderView_elasticSlideCornerRadius,
                0f
            )
            centerStrokeSize =
                styledAttrs.getDimensionPixelSize(
                    R.styleable.ElasticSliderView_elasticSlideCenterStrokeSize,
                    8.dpToPx().toInt()
                )

            stepStrokeSize =
                styledAttrs.getDimensionPixelSize(
                    R.styleable.ElasticSliderView_elasticSlideStepStrokeSize, 2.dpToPx().toInt()
                )

            stepDistance =
                styledAttrs.getDimensionPixelSize(
                    R.styleable.ElasticSliderView_elasticSlideStepDistance, 8.dpToPx().toInt()
                )

            styledAttrs.recycle()
        }
    }

    private fun dispatchSlide(direction: Int? = null) {
        slideHandler.removeCallbacks(stepRunnable)
        // Fires only when a repeat interval is active or a tap supplied a direction. A tap with no
        // interval posts a 0 ms repeat, which then stops because millis is 0.
        currentStepMillis.takeIf { it > 0 || direction != null }?.let { millis ->
            onSlideCallback?.invoke(direction ?: if (centerOffset > 0) 1 else -1, this)
            slideHandler.postDelayed(stepRunnable, millis)
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        lastMotionEventX = e.x
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(centerOffset, 0f)
        paint.color = centerColor
        val currentCenterStrokeSize = when (lastMotionEventX) {
            null -> centerStrokeSize
            else -> centerStrokeSize * 2
        }
        canvas.drawRoundRect(
            centerX - (currentCenterStrokeSize / 2f),
            paddingTop.toFloat(),
            centerX + (currentCenterStrokeSize / 2f),
            measuredHeight.toFloat() - paddingBottom,
            cornerRadius,
            cornerRadius,
            paint
        )

        // Example: range 132 and stepWidth 16 give 264 / 16 = 16, so ticks 1 to 15 are drawn on
        // each side. The fraction passed to interpolateColor falls from 14/15 at the innermost
        // tick to 0 at the outermost.
        val visibleSteps = (centerMoveRange * 2 / stepWidth).toInt()
        for (step in 1 until visibleSteps) {
            val alpha = (1f - 1f / (visibleSteps - 1) * step).coerceIn(0f, 1f)
            val color = interpolateColor(stepStartColor, stepEndColor, alpha)
            paint.color = color
            // Each tick is mirrored left and right of centre, and both sides move with
            // centerOffset through the translate above.
            canvas.drawRect(
                centerX - stepWidth * step - stepStrokeSize / 2f,
                paddingTop.toFloat(),
                centerX - stepWidth * step + stepStrokeSize / 2f,
                measuredHeight.toFloat() - paddingBottom,
                paint
            )
            canvas.drawRect(
                centerX + stepWidth * step - stepStrokeSize / 2f,
                paddingTop.toFloat(),
                centerX + stepWidth * step + stepStrokeSize / 2f,
                measuredHeight.toFloat() - paddingBottom,
                paint
            )
        }
        canvas.restore()
    }

    override fun onFling(
        e1: MotionEvent,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {}
    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Measured from where the drag began rather than from the incremental distanceX, so the
        // offset tracks the finger directly.
        centerOffset = (e2.x - e1.x).coerceIn(-centerMoveRange, centerMoveRange)

        // Map the drag distance to one of MAX_STEPS speed levels
        val speedLevel =
            when {
                // Inside one stepDistance of centre there is no repeating. Beyond it, e.g. offset
                // 66 of range 132 gives 0.5 × 10 = level 5.
                abs(centerOffset) < stepDistance -> 0
                else -> ((1f / centerMoveRange * abs(centerOffset)).coerceIn(0f, 1f) * MAX_STEPS).roundToInt()
            }

        // Long arithmetic: (100 - 1000) / 10 = -90 per level, so level 5 gives 550 ms, level 1
        // gives 910 and level 10 gives 100.
        val newMillis = when (speedLevel) {
            0 -> 0L
            else -> (slideStepMillisEnd - slideStepMillisStart) / MAX_STEPS * speedLevel + slideStepMillisStart
        }
        // Restarting only on a change keeps a steady drag from firing the callback on every scroll
        // event. A change fires one step at once and then reposts, and a drop to 0 just cancels.
        if (newMillis != currentStepMillis) {
            currentStepMillis = newMillis
            dispatchSlide()
        }
        return true
    }

    override fun onShowPress(e: MotionEvent) {}
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // A tap more than one stepWidth from centre fires a single step toward the tapped side.
        if (abs(e.x - measuredWidth / 2f) > stepWidth) {
            dispatchSlide(if (e.x > measuredWidth / 2f) 1 else -1)
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The reset runs before the detector sees the event, so the bar redraws centred at its
        // normal width.
        when (event.action) {
            // Lifting or cancelling recentres the bar, zeroes the interval and drops any queued
            // repeat.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastMotionEventX = null
                centerOffset = 0f
                currentStepMillis = 0L
                slideHandler.removeCallbacks(stepRunnable)
            }
        }
        // Every event, including up and cancel, still reaches the detector.
        return gestureDetector.onTouchEvent(event)
    }

    companion object {
        /**
         * Number of speed levels that onScroll maps the drag onto.
         */
        const val MAX_STEPS = 10
    }
}
