/*
 * Draws a horizontal colour slider: a rounded track filled with either a two-colour gradient or a
 * full hue sweep over a checkerboard, with a rounded handle placed along it by a 0..1 position.
 * Attribute values read at construction go through the same property setters used at runtime, and
 * those setters decide whether to recompute bounds, the shader, the layout or just redraw. Sizing
 * flows from onMeasure into onSizeChanged, which calls updateBounds; that in turn rebuilds the
 * clip path and the shader, so the gradient always spans the current track. Touches map the x
 * coordinate onto the track width, update sliderPosition and notify positionChangedCallback.
 */
package org.lansaza.lib.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import org.lansaza.lib.extensions.dpToPx
import org.lansaza.lib.R

/**
 * ColorSliderView is a view that renders a slider with a handle that can be moved across a colour gradient.
 * It allows for customisation of the slider's size, colour, and position.
 */
class ColorSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Rounded-rect outline of the track, rebuilt by updateBounds and used to clip the checkerboard
     * and gradient in drawTrack.
     */
    private val clipPath = Path()
    /**
     * Its shader is replaced by updateShader whenever the colours, the mode or the track bounds
     * change.
     */
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 1.dpToPx()
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Track rectangle shared by drawing, shader creation and touch mapping; it stays empty until
     * the view has been measured.
     */
    private val sliderBounds = RectF()

    var sliderStrokeSize: Float = 4.dpToPx()
        set(value) {
            field = value.coerceAtLeast(0f)
            requestLayout()
            invalidate()
        }

    var sliderSize: Float = 30.dpToPx()
        set(value) {
            field = value.coerceAtLeast(1f)
            // The track bounds follow at once, as the view's size may not change.
            updateBounds()
            requestLayout()
            invalidate()
        }

    var sliderCornerRadius: Float = 8.dpToPx()
        set(value) {
            field = value.coerceAtLeast(0f)
            // The clip path is rebuilt with the new radius.
            updateBounds()
            invalidate()
        }

    var sliderHandleWidth: Float = 8.dpToPx()
        set(value) {
            field = value.coerceAtLeast(1f)
            invalidate()
        }

    var sliderHandleHeight: Float = 40.dpToPx()
        set(value) {
            field = value.coerceAtLeast(1f)
            requestLayout()
            invalidate()
        }

    // The handle corner radius is kept in the handle paint's stroke width
    var sliderHandleCornerRadius: Float
        get() = handlePaint.strokeWidth
        set(value) {
            handlePaint.strokeWidth = value.coerceAtLeast(0f)
            requestLayout()
            invalidate()
        }

    var sliderHandleColor: ColorStateList = ColorStateList.valueOf(Color.WHITE)
        set(value) {
            field = value
            invalidate()
        }

    var sliderStrokeColor: Int
        get() = strokePaint.color
        set(value) {
            strokePaint.color = value
            invalidate()
        }

    var sliderStrokeWidth: Float
        get() = strokePaint.strokeWidth
        set(value) {
            strokePaint.strokeWidth = value
            requestLayout()
            invalidate()
        }

    var startColor: Int = Color.TRANSPARENT
        set(value) {
            field = value
            updateShader()
            invalidate()
        }

    var endColor: Int = Color.CYAN
        set(value) {
            field = value
            updateShader()
            invalidate()
        }

    /**
     * Fraction along the track where the handle sits: 0 is the left edge and 1 the right.
     */
    var sliderPosition: Float = 1f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    @ColorMode
    var colorMode: Int = COLOR_MODE_GRADIENT
        set(value) {
            field = value
            updateShader()
            invalidate()
        }

    private var checkerboard: Drawable? = null
    var positionChangedCallback: ((Float) -> Unit)? = null
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; positions are only taken while
     * it is true.
     */
    private var touching = false
    /**
     * State set passed to sliderHandleColor, so the handle can take a different colour while
     * pressed.
     */
    private var pressedState = intArrayOf()

    /**
     * Constants and annotations related to color modes.
     */
    companion object {
        @Retention(AnnotationRetention.SOURCE)
        annotation class ColorMode

        /**
         * Simple gradient color mode.
         */
        const val COLOR_MODE_GRADIENT = 0

        /**
         * Hue color mode. (HSV)
         */
        const val COLOR_MODE_HUE = 1

        // Built once on first use and shared by every instance: 361 colours with hue stepping by
        // one degree from 0 to 360 at full saturation and value, so both ends are the same red.
        private val hueColorsMap = lazy {
            val hsv = floatArrayOf(0F, 1F, 1F)
            (0..360).map {
                hsv[0] = it.toFloat()
                Color.HSVToColor(hsv)
            }.toIntArray()
        }

        /**
         * Gets the HSV colors used when [colorMode] is [COLOR_MODE_HUE]
         */
        private val hueColors: IntArray
            get() = hueColorsMap.value
    }

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Each assignment below goes through its setter, so values are clamped and bounds or
        // shaders are recomputed; at this point the measured size is still zero, and onSizeChanged
        // later rebuilds them with the real size.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.ColorSliderView,
            defStyleAttr,
            defStyleRes
        ).apply {
            sliderStrokeSize = getDimension(
                R.styleable.ColorSliderView_sliderStrokeSize,
                1.dpToPx()
            )
            sliderSize = getDimension(
                R.styleable.ColorSliderView_sliderSize,
                12.dpToPx()
            )
            sliderCornerRadius = getDimension(
                R.styleable.ColorSliderView_sliderCornerRadius,
                4.dpToPx()
            )

            sliderHandleWidth = getDimension(
                R.styleable.ColorSliderView_sliderHandleWidth,
                12.dpToPx()
            )
            sliderHandleHeight = getDimension(
                R.styleable.ColorSliderView_sliderHandleHeight,
                24.dpToPx()
            )
            sliderHandleCornerRadius = getDimension(
                R.styleable.ColorSliderView_sliderHandleCornerRadius,
                4.dpToPx()
            )
            // Falls back to plain white when the attribute is absent, so the handle colour is
            // never null.
            sliderHandleColor =
                getColorStateList(R.styleable.ColorSliderView_sliderHandleColor) ?: ColorStateList.valueOf(
                    Color.WHITE
                )

            sliderStrokeColor = getColor(R.styleable.ColorSliderView_sliderStrokeColor, Color.WHITE)
            sliderStrokeWidth = getDimension(
                R.styleable.ColorSliderView_sliderStrokeWidth,
                1.dpToPx()
            )

            startColor = getColor(R.styleable.ColorSliderView_sliderStartColor, Color.TRANSPARENT)
            endColor = getColor(R.styleable.ColorSliderView_sliderEndColor, Color.CYAN)
            // Clamped to 0..1 by the setter.
            sliderPosition = getFloat(R.styleable.ColorSliderView_sliderPosition, 0f)
            colorMode = getInt(R.styleable.ColorSliderView_sliderColorMode, COLOR_MODE_GRADIENT)

            recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The track goes first so the handle is painted over it.
        drawTrack(canvas)
        drawHandle(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Width is kept as measured; height fits whichever is taller, the handle or the track plus
        // a stroke margin on each side. With the XML defaults (handle 24dp, track 12dp, stroke
        // size 1dp) that is max(24, 14) = 24dp plus vertical padding.
        setMeasuredDimension(
            measuredWidth,
            (max(sliderHandleHeight, sliderSize + sliderStrokeSize * 2) + paddingTop + paddingBottom).toInt()
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        updateBounds()

        // A fresh checkerboard is created for each new size, after updateBounds has run.
        checkerboard = CheckerboardDrawable().apply {
            setBounds(0, 0, w, h)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            touching = true
            pressedState = intArrayOf(android.R.attr.state_pressed)
            invalidate()
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            touching = false
            pressedState = intArrayOf()
            invalidate()
        }
        if (touching) {
            // Position is taken on DOWN as well, so a tap jumps the handle straight to the finger.
            if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_SCROLL || event.action == MotionEvent.ACTION_DOWN) {
                // The x offset from the left padding is divided by the track width and clamped:
                // with paddingLeft 16, a 200px track and x = 116, the result is 0.5; touches past
                // either end give 0 or 1.
                val newSliderPosition =
                    (1f / sliderBounds.width() * (event.x - paddingLeft)).coerceIn(0f, 1f)
                // The callback fires only when the value actually changes, so repeated moves at
                // the same clamped end are not reported again.
                if (newSliderPosition != sliderPosition) {
                    sliderPosition = newSliderPosition
                    positionChangedCallback?.invoke(sliderPosition)
                }
            }
        }

        // Every event is consumed, including ACTION_DOWN, which the view needs in order to receive
        // the following move and up events.
        return true
    }

    /**
     * Draws the handle on the slider.
     *
     * @param canvas The canvas on which to draw the handle.
     */
    private fun drawHandle(canvas: Canvas) {
        // Falls back to the list's default colour when no entry matches the current pressed state.
        handlePaint.color = sliderHandleColor.getColorForState(pressedState, sliderHandleColor.defaultColor)
        canvas.save()
        // The origin moves to the left padding and the vertical centre of the track, so the
        // handle is centred on it.
        canvas.translate(
            paddingLeft.toFloat(),
            sliderBounds.centerY()
        )
        // Moves the origin along the track by the position: a 200px track at 0.5 puts the handle's
        // centre 100px right of the left padding.
        canvas.translate(
            sliderBounds.width() * sliderPosition,
            0f
        )
        // The rect is drawn around the shifted origin, so the handle is centred on the position
        // both horizontally and vertically.
        sliderHandleWidth.let { width ->
            sliderHandleHeight.let { height ->
                canvas.drawRoundRect(
                    -width / 2f,
                    -height / 2f,
                    width / 2f,
                    height / 2f,
                    sliderHandleCornerRadius,
                    sliderHandleCornerRadius,
                    handlePaint
                )
            }
        }
        canvas.restore()
    }

    /**
     * Draws the slider track on the canvas.
     *
     * @param canvas The canvas where the bar needs to be drawn.
     */
    private fun drawTrack(canvas: Canvas) {
        canvas.save()
        // The checkerboard and gradient are both clipped to the rounded track, with the
        // checkerboard underneath so transparent parts of the gradient show the pattern.
        canvas.clipPath(clipPath)
        checkerboard?.draw(canvas)
        canvas.drawRect(sliderBounds, gradientPaint)
        canvas.restore()
        // The outline is drawn after restore, so the stroke is not cut by the clip and frames the
        // rounded edge.
        canvas.drawRoundRect(sliderBounds, sliderCornerRadius, sliderCornerRadius, strokePaint)
    }

    /**
     * Updates the shader used for the slider track.
     * The shader is created based on the [colorMode] and [startColor] and [endColor] properties.
     */
    private fun updateShader() {
        // Both gradients run horizontally across the track at its vertical centre; CLAMP repeats
        // the end colours outside it, and with a null positions array the 361 hue colours are
        // spread evenly.
        gradientPaint.shader = when (colorMode) {
            COLOR_MODE_GRADIENT -> {
                LinearGradient(
                    sliderBounds.left,
                    sliderBounds.centerY(),
                    sliderBounds.right,
                    sliderBounds.centerY(),
                    startColor,
                    endColor,
                    Shader.TileMode.CLAMP
                )
            }

            else -> {
                LinearGradient(
                    sliderBounds.left,
                    sliderBounds.centerY(),
                    sliderBounds.right,
                    sliderBounds.centerY(),
                    hueColors,
                    null,
                    Shader.TileMode.CLAMP
                )
            }
        }
    }

    /**
     * Updates the bounds of the slider track, clipping path, and checkerboard drawable based on the current view size.
     */
    private fun updateBounds() {
        // The track is centred vertically in the content, as the handle is.
        val top = paddingTop + (measuredHeight - paddingTop - paddingBottom - sliderSize) / 2f
        // Example: height 40, top and bottom padding 8 each, sliderSize 12 gives top = 8 + (40 -
        // 16 - 12) / 2 = 14, so the track spans 14 to 26.
        sliderBounds.set(
            paddingLeft.toFloat(),
            top,
            (measuredWidth - paddingRight).toFloat(),
            top + sliderSize
        )

        clipPath.reset()
        clipPath.addRoundRect(
            sliderBounds,
            sliderCornerRadius,
            sliderCornerRadius,
            Path.Direction.CW
        )

        // Keeps any existing checkerboard aligned with the track when the slider size or radius
        // changes without a new view size.
        checkerboard?.setBounds(
            sliderBounds.left.toInt(),
            sliderBounds.top.toInt(),
            sliderBounds.right.toInt(),
            sliderBounds.bottom.toInt()
        )

        // Must follow the bounds update, because the gradient's start and end points are taken
        // from sliderBounds.
        updateShader()
    }
}
