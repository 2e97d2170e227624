/*
 * Paints a two-tone checkerboard over a background color, tiled across its bounds and optionally
 * faded by a vertical gradient. onBoundsChange sizes a pattern two cells square and builds it,
 * buildPattern paints that pattern into a bitmap and hands it to tilePaint as a repeating shader,
 * and draw rebuilds it only when the bitmap is missing or recycled. Inside an offscreen layer,
 * draw fills the bounds with the tiled pattern, then draws maskPaint over it in DST_IN mode so the
 * gradient's alpha decides how much of the pattern stays.
 */
package org.lansaza.lib.widget

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import kotlin.math.ceil
import org.lansaza.lib.extensions.dpToPx

/**
 * Draw a repeating checkerboard background for indicating transparency.
 */
class CheckerboardDrawable : Drawable() {

    /**
     * Two cells square once bounds are set; it starts empty, so the first non-empty bounds always
     * trigger a build.
     */
    private val patternBounds: Rect = Rect()
    private val drawBounds: Rect = Rect()

    private val maskPaint: Paint = Paint()
    private val tilePaint: Paint = Paint()
    private val lightPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val darkPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Holds the last built pattern so draw can tell whether a rebuild is needed.
     */
    private var cachedBitmap: Bitmap? = null
    private var rowCount: Int = 0
    private var columnCount: Int = 0

    /**
     * Read only when the pattern is sized and built, so a new value shows after the next rebuild.
     */
    var cellSize: Int = 5.dpToPx().toInt()

    var backgroundColor: Int = Color.BLACK
        set(@ColorInt backgroundColor) {
            field = backgroundColor
            invalidateSelf()
        }

    var gradientStartColor: Int = Color.BLACK
        set(gradientFrom) {
            field = gradientFrom
            updateGradient()
        }

    var gradientEndColor: Int = Color.BLACK
        set(gradientTo) {
            field = gradientTo
            updateGradient()
        }

    var darkColor: Int
        get() = darkPaint.color
        set(@ColorInt color) {
            darkPaint.color = color
            invalidateSelf()
        }

    var lightColor: Int
        get() = lightPaint.color
        set(@ColorInt color) {
            lightPaint.color = color
            invalidateSelf()
        }

    /**
     * Creates a new checkerboard drawable.
     */
    init {
        maskPaint.isDither = true
        maskPaint.isAntiAlias = true
        maskPaint.isFilterBitmap = true

        tilePaint.isDither = true
        tilePaint.isAntiAlias = true
        tilePaint.isFilterBitmap = true

        maskPaint.isDither = true
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        lightPaint.color = Color.WHITE
        darkPaint.color = Color.BLACK
        // Goes through setAlpha, so the pattern is drawn at 10 of 255 unless the caller changes
        // it.
        alpha = 10
    }

    private fun buildPattern() {
        val width: Int = bounds.width()
        val height: Int = bounds.height()
        // With empty bounds no bitmap is made and cachedBitmap stays null, so draw tries again on
        // the next frame.
        if (width <= 0 || height <= 0) return

        val pattern = Bitmap.createBitmap(
            patternBounds.width(),
            patternBounds.height(),
            Bitmap.Config.ARGB_8888
        )
        pattern.eraseColor(backgroundColor)

        val canvas: Canvas = Canvas(pattern)
        val cell: Rect = Rect()

        // checker flips per row and check per cell, so neighbouring cells differ both across and
        // down: row 0 starts light, row 1 dark.
        var checker = true
        for (y in 0..rowCount) {
            var check = checker
            for (x in 0..columnCount) {
                cell.top = y * cellSize
                cell.left = x * cellSize
                cell.bottom = cell.top + cellSize
                cell.right = cell.left + cellSize
                canvas.drawRect(cell, if (check) lightPaint else darkPaint)
                check = !check
            }
            checker = !checker
        }

        // REPEAT in both directions tiles the small bitmap over the whole drawn rectangle.
        val shader = BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        tilePaint.shader = shader
        cachedBitmap = pattern
    }

    private fun updateGradient() {
        // With no shader, maskPaint draws its own color, which is opaque black by default, so
        // DST_IN keeps the pattern whole.
        if (gradientStartColor == gradientEndColor) {
            maskPaint.shader = null
        } else {
            // Runs from 0 to the bounds' height at the time of the call, so the fade spans the
            // height as it stood then.
            val gradient = LinearGradient(0f, 0f, 0f, bounds.height().toFloat(), gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP)
            maskPaint.shader = gradient
        }
    }

    override fun draw(canvas: Canvas) {
        drawBounds.set(0, 0, bounds.width(), bounds.height())

        if (cachedBitmap == null || cachedBitmap!!.isRecycled) {
            buildPattern()
        }

        // The mask fades only the pattern, in a layer of its own, and both are drawn inside the
        // bounds.
        val layer = canvas.saveLayer(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), null)
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.drawRect(drawBounds, tilePaint)
        // DST_IN keeps the pattern scaled by the mask's alpha: where the gradient is opaque the
        // pattern stays, and where it is transparent the pattern disappears.
        canvas.drawRect(0f, 0f, bounds.width().toFloat(), bounds.height().toFloat(), maskPaint)
        canvas.restoreToCount(layer)
    }

    override fun setAlpha(alpha: Int) {
        tilePaint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        throw UnsupportedOperationException("ColorFilter is not supported by this drawable.")
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Rebuilds only when the bounds grow beyond the current pattern size; shrinking keeps the
        // pattern and gradient already built.
        if (bounds.width() > patternBounds.width() ||
                bounds.height() > patternBounds.height()) {
            // With cellSize 10 and bounds 95 by 45, 95 / 10 is 9 in integer math, so columnCount
            // is 9, while rowCount is ceil(4.5) = 5.
            columnCount = ceil((bounds.width() / cellSize).toDouble()).toInt()
            rowCount = ceil(bounds.height().toDouble() / cellSize).toInt()
            patternBounds.set(Rect(0, 0, cellSize * 2, cellSize * 2))
            buildPattern()
            updateGradient()
        }
    }
}
