/*
 * Draws a colour picker as a hue ring around a circle of saturation and value, and lets the user
 * drag on either part to change a shared HSV colour. All geometry lives in rectangles centred on
 * the origin, and each draw call translates the canvas to the view's centre. Size and style
 * setters recompute those rectangles. Setting currentColor recomputes the rectangles, shaders,
 * pointer positions and pointer colours, then redraws and notifies colorChangedCallback. Touch
 * handling picks a region on ACTION_DOWN and turns later moves into new hue or saturation/value
 * values through that same setter.
 */
package org.lansaza.lib.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import org.lansaza.lib.extensions.dpToPx
import org.lansaza.lib.R
import color.HsvColor
import color.HsvConverter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Color picker made of a hue ring around a saturation/value circle.
 */
class ColorPickerWheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Bounds of the hue ring's stroke path: a square centred on the origin whose half side is the
     * ring's centre radius.
     */
    private val wheelRect = RectF()
    private val huePointRect = RectF()
    /**
     * Bounds of the saturation/value circle. satValSquare is the square inscribed in it and is
     * used both for the gradients and for mapping touches to saturation and value.
     */
    private val satValRect = RectF()
    private val satValSquare = RectF()
    private val satValPointRect = RectF()

    private val wheelPaint: Paint
    private val huePointFillPaint: Paint
    private val pointStrokePaint: Paint
    private val satValPaint: Paint
    private val satValPointFillPaint: Paint

    var colorPointWidth: Float = 10.dpToPx()
        set(colorPointWidth) {
            field = colorPointWidth
            updateWheelRects()
            invalidate()
        }

    var satValCirclePadding: Float = 10.dpToPx()
        set(satValCirclePadding) {
            field = satValCirclePadding
            updateWheelRects()
            invalidate()
        }

    var colorWheelStrokeWidth: Float
        get() = wheelPaint.strokeWidth
        set(strokeWidth) {
            wheelPaint.strokeWidth = strokeWidth
            updateWheelRects()
            invalidate()
        }

    var colorPointStrokeWidth: Float
        get() = pointStrokePaint.strokeWidth
        set(strokeWidth) {
            pointStrokePaint.strokeWidth = strokeWidth
            invalidate()
        }

    var colorPointStrokeColor: Int
        get() = pointStrokePaint.color
        set(colorPointStrokeColor) {
            pointStrokePaint.color = colorPointStrokeColor
            invalidate()
        }

    var colorChangedCallback: ((HsvColor) -> Unit)? = null
    /**
     * Every assignment, including those made while dragging, goes through refreshColor and so also
     * invokes the callback.
     */
    var currentColor: HsvColor = HsvConverter.fromArgb(Color.CYAN)
        set(currentColor) {
            field = currentColor
            refreshColor()
        }

    /**
     * The smaller side of the content area. Before the first measure this is zero minus the
     * padding.
     */
    private val minSideSize: Float
        get() = min(measuredWidth - paddingLeft - paddingRight,
                measuredHeight - paddingTop - paddingBottom).toFloat()

    /**
     * Chosen on ACTION_DOWN and kept until ACTION_UP or ACTION_CANCEL, so a drag that leaves its
     * starting region still edits the same control.
     */
    private var touchMode = TOUCH_NONE

    init {
        wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Centred at the origin because drawing happens in translated coordinates. The stops
            // run from hue 0 at the positive x axis clockwise, which matches the angle that
            // handleTouchPoint computes.
            shader = SweepGradient(0f, 0f, HUE_COLORS_MAP, null)
            style = Paint.Style.STROKE
            strokeWidth = 30.dpToPx()
        }

        huePointFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        pointStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.dpToPx()
            color = Color.WHITE
        }
        satValPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        satValPointFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        setLayerType(LAYER_TYPE_SOFTWARE, null)

        // Each setter below recomputes geometry. currentColor comes last, so its refresh uses the
        // style values already read.
        context.obtainStyledAttributes(attrs, R.styleable.ColorPickerWheelView,
                defStyleAttr, defStyleRes).apply {

            colorWheelStrokeWidth = getDimension(R.styleable.ColorPickerWheelView_colorPickerWheelSize, 30.dpToPx())
            satValCirclePadding = getDimension(R.styleable.ColorPickerWheelView_colorPickerSatValCirclePadding, 10.dpToPx())
            colorPointStrokeColor = getColor(R.styleable.ColorPickerWheelView_colorPickerPointStrokeColor, Color.WHITE)
            colorPointStrokeWidth = getDimension(R.styleable.ColorPickerWheelView_colorPickerPointStrokeWidth, 2.dpToPx())
            colorPointWidth = getDimension(R.styleable.ColorPickerWheelView_colorPickerPointSize, 10.dpToPx())
            currentColor = HsvConverter.fromArgb(getColor(R.styleable.ColorPickerWheelView_colorPickerColor,
                    Color.CYAN))
        }.recycle()
    }

    private fun drawColorWheel(canvas: Canvas) {
        canvas.run {
            save()
            translate(measuredWidth / 2.0f, measuredHeight / 2.0f)
            drawOval(wheelRect, wheelPaint)
            restore()
        }
    }

    private fun drawSatValCircle(canvas: Canvas) {
        canvas.run {
            save()
            translate(measuredWidth / 2.0f, measuredHeight / 2.0f)
            drawOval(satValRect, satValPaint)
            restore()
        }
    }

    private fun drawPointers(canvas: Canvas) {
        canvas.run {
            save()
            translate(measuredWidth / 2.0f, measuredHeight / 2.0f)
            drawOval(huePointRect, huePointFillPaint)
            drawOval(huePointRect, pointStrokePaint)
            drawOval(satValPointRect, satValPointFillPaint)
            drawOval(satValPointRect, pointStrokePaint)
            restore()
        }
    }

    private fun updateWheelRects() {
        // Insetting by half the stroke keeps the whole stroke inside the view. For example, a side
        // of 300 with a stroke of 30 gives a half size of 135.
        val halfSizeWithoutStroke = minSideSize / 2 - colorWheelStrokeWidth / 2
        wheelRect.set(-halfSizeWithoutStroke, -halfSizeWithoutStroke,
                halfSizeWithoutStroke, halfSizeWithoutStroke)

        // With the same numbers and a padding of 10, the circle radius is 150 - 10 - 30 = 110,
        // leaving a 10 px gap inside the ring.
        val satValHalfSize = minSideSize / 2 - satValCirclePadding - colorWheelStrokeWidth
        satValRect.set(-satValHalfSize, -satValHalfSize,
                satValHalfSize, satValHalfSize)

        updateShaders()
    }

    private fun updatePointerPositions() {
        updateSatValPosition()
        updateHuePosition()
    }

    private fun updateHuePosition() {
        val hueRadius = minSideSize / 2 - colorWheelStrokeWidth / 2
        // Screen y grows downward, so growing hue angles move clockwise, in step with the sweep
        // gradient.
        val hueX = (hueRadius * cos(Math.toRadians(currentColor.hue.toDouble()))).toFloat()
        val hueY = (hueRadius * sin(Math.toRadians(currentColor.hue.toDouble()))).toFloat()
        huePointRect.set(hueX - pointWidthHalf(), hueY - pointWidthHalf(),
                hueX + pointWidthHalf(), hueY + pointWidthHalf())
    }

    private fun updateSatValPosition() {
        // The half side of a square inscribed in a circle of radius r is r·√2/2. A radius of 110
        // gives about 77.8.
        val size =  (minSideSize / 2 - satValCirclePadding - colorWheelStrokeWidth) * sqrt(2F) / 2
        satValSquare.set(-size, -size, size, size)

        // Saturation 0 sits on the left edge and 1 on the right. Value 1 sits on the top edge and
        // 0 on the bottom.
        val satValX = currentColor.saturation * satValSquare.width() - size
        val satValY = (1 - currentColor.value) * satValSquare.height() - size
        satValPointRect.apply {
            set(satValX - pointWidthHalf(), satValY - pointWidthHalf(),
                    satValX + pointWidthHalf(), satValY + pointWidthHalf())
        }
    }

    private fun pointWidthHalf() = colorPointWidth / 2

    private fun updatePointColors() {
        // The hue pointer always shows the pure hue at full saturation and value, whatever the
        // current saturation and value are.
        huePointFillPaint.color = HsvConverter.toArgb(currentColor.copy(saturation = 1f, value = 1f))
        satValPointFillPaint.color = HsvConverter.toArgb(currentColor)
    }

    private fun updateShaders() {
        // The horizontal gradient runs from white to the pure hue. The vertical one runs from
        // white to black. Multiplying the two gives white at top-left, the pure hue at top-right
        // and black along the bottom.
        val satGradient = LinearGradient(satValSquare.left, 0f, satValSquare.right, 0f,
                Color.WHITE, HsvConverter.toArgb(currentColor.copy(saturation = 1F, value = 1F)),
                Shader.TileMode.CLAMP)
        val valGradient = LinearGradient(0f, satValSquare.top, 0f, satValSquare.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
        val compose = ComposeShader(valGradient, satGradient, PorterDuff.Mode.MULTIPLY)
        satValPaint.shader = compose
    }

    private fun isInHueRing(x: Float, y: Float): Boolean {
        val radiusSquared = x.pow(2) + y.pow(2)
        // Both limits are measured from the stroke's centre radius. With a width of 270 and a
        // stroke of 30, a hit needs a distance between 120 and 150.
        val outerRadiusSquared = (((wheelRect.width() + colorWheelStrokeWidth) / 2f)).pow(2)
        val innerRadiusSquared = (((wheelRect.width() - colorWheelStrokeWidth) / 2f)).pow(2)
        return radiusSquared < outerRadiusSquared && radiusSquared > innerRadiusSquared
    }

    private fun isInSatValCircle(x: Float, y: Float): Boolean {
        val dist = x.pow(2) + y.pow(2)
        return dist < (satValRect.width() / 2f).pow(2)
    }

    private fun handleTouchPoint(x: Float, y: Float) {

        if (touchMode == TOUCH_HUE) {
            // atan2 returns a value in (-180°, 180°]. Adding 360 to values up to zero gives (0,
            // 360]. For example, a touch straight above the centre at (0, -50) gives -90, which
            // becomes hue 270.
            var angle = Math.toDegrees(atan2(y, x).toDouble())
            if (angle <= 0) {
                angle += 360
            }
            val hue = angle.coerceIn(0.0, 360.0).toFloat()
            currentColor = currentColor.copy(hue = hue)
        } else if (touchMode == TOUCH_SAT_VAL) {
            // Maps x from -width/2..width/2 to 0..1. x = 0 gives 0.5. Points outside the square
            // clamp to the nearest edge.
            val saturation = (1f / satValSquare.width() * (x + satValSquare.width() / 2)).coerceIn(0f, 1f)
            // Inverted so the top of the square is value 1.
            val value = 1f - (1f / satValSquare.height() * (y + satValSquare.height() / 2)).coerceIn(0f, 1f)

            val arctan = atan2(y, x)
            var len = sqrt(x.pow(2) + y.pow(2))
            len = len.coerceIn(0f, satValRect.width() / 2f)

            val newX = len * cos(arctan)
            val newY = len * sin(arctan)
            satValPointRect.set(newX - pointWidthHalf(), newY - pointWidthHalf(), newX + pointWidthHalf(),
                    newY + pointWidthHalf())
            // This setter recomputes satValPointRect from the new colour through refreshColor.
            currentColor = currentColor.copy(saturation = saturation, value = value)
        }
    }

    /**
     * updateWheelRects must run before the pointer positions because both read the same size
     * fields.
     */
    private fun refreshColor() {
        updateWheelRects()
        updatePointerPositions()
        updateShaders()
        updatePointColors()
        invalidate()
        colorChangedCallback?.invoke(currentColor)
    }

    override fun onDraw(canvas: Canvas) {
        drawColorWheel(canvas)
        drawSatValCircle(canvas)
        drawPointers(canvas)
    }

    /**
     * Geometry depends on the measured size, so it is rebuilt whenever the size changes.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateWheelRects()
        updatePointerPositions()
        updateShaders()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Convert coordinates to our internal coordinate system
        requestFocus()
        // Moves the touch into the centred coordinate system that all the rectangles use.
        val x = event.x - measuredWidth / 2f
        val y = event.y - measuredHeight / 2f
        // The circle is tested first. Touches in neither region leave touchMode unset, and the
        // rest of that gesture is ignored.
        if (touchMode == TOUCH_NONE && event.action == MotionEvent.ACTION_DOWN) {
            if (isInSatValCircle(x, y)) {
                touchMode = TOUCH_SAT_VAL
            } else if (isInHueRing(x, y)) {
                touchMode = TOUCH_HUE
            }
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            touchMode = TOUCH_NONE
        }
        if (touchMode != TOUCH_NONE && (event.action == MotionEvent.ACTION_MOVE
                        || event.action == MotionEvent.ACTION_SCROLL
                        || event.action == MotionEvent.ACTION_DOWN)) {
            handleTouchPoint(x, y)
        }
        // Returns true for every event so that the following MOVE and UP events of the gesture
        // keep arriving.
        return true
    }

    companion object {
        private const val TOUCH_NONE = 0
        private const val TOUCH_SAT_VAL = 1
        private const val TOUCH_HUE = 2

        /**
         * Holds 361 fully saturated, full-value colours for hues 0 through 360. The first and last
         * entries are the same red, which closes the ring seamlessly.
         */
        private val HUE_COLORS_MAP: IntArray by lazy {
            val hsv = floatArrayOf(0f, 1f, 1f)
            (0..360).map {
                hsv[0] = it.toFloat()
                Color.HSVToColor(hsv)
            }.toIntArray()
        }
    }
}
