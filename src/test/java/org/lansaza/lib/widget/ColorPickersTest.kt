package org.lansaza.lib.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import color.HsvColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.R
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorPickersTest {

    private fun assertHsv(hue: Float, saturation: Float, value: Float, color: HsvColor) {
        assertEquals(hue, color.hue, 1f)
        assertEquals(saturation, color.saturation, 0.02f)
        assertEquals(value, color.value, 0.02f)
    }

    @Test
    fun wheelColorForTouchPoints() {
        // A 300 px wheel with a 30 px ring and 10 px padding: the ring spans radius 120..150 and
        // the saturation/value square has a half side of 110 * sqrt(2) / 2, about 77.8.
        val wheel = ColorPickerWheelView(activity(), xml(R.attr.colorPickerWheelSize to "30px",
            R.attr.colorPickerSatValCirclePadding to "10px", R.attr.colorPickerColor to "#ff0000")).sized(300, 300)
        val reported = mutableListOf<HsvColor>()
        wheel.colorChangedCallback = { reported += it }
        assertHsv(0f, 1f, 1f, wheel.currentColor)

        // Below the centre on the ring is hue 90 (clockwise from the right).
        wheel.touch(MotionEvent.ACTION_DOWN, 150f, 285f)
        // A drag that leaves the ring keeps changing the hue: left of the centre is 180.
        wheel.touch(MotionEvent.ACTION_MOVE, 100f, 150f)
        wheel.touch(MotionEvent.ACTION_UP, 100f, 150f)
        assertHsv(90f, 1f, 1f, reported[0])
        assertHsv(180f, 1f, 1f, reported[1])

        // In the inner circle: saturation grows to the right, value to the top.
        wheel.touch(MotionEvent.ACTION_DOWN, 150f, 150f)
        assertHsv(180f, 0.5f, 0.5f, reported.last())
        wheel.touch(MotionEvent.ACTION_MOVE, 150f + 70f, 150f - 70f)
        wheel.touch(MotionEvent.ACTION_UP, 150f + 70f, 150f - 70f)
        assertHsv(180f, 0.95f, 0.95f, reported.last())
        assertEquals(4, reported.size)
    }

    @Test
    fun sliderPositionAndColorForTouchPoint() {
        val slider = ColorSliderView(activity(), xml(R.attr.sliderColorMode to "1", R.attr.sliderSize to "20px",
            R.attr.sliderHandleHeight to "20px", R.attr.sliderStrokeWidth to "0px", R.attr.sliderPosition to "0.5")).sized(360, 20)
        assertEquals(0.5f, slider.sliderPosition)
        val positions = mutableListOf<Float>()
        slider.positionChangedCallback = { positions += it }
        slider.touch(MotionEvent.ACTION_DOWN, 90f, 10f)
        slider.touch(MotionEvent.ACTION_MOVE, 500f, 10f)
        slider.touch(MotionEvent.ACTION_UP, 500f, 10f)
        slider.touch(MotionEvent.ACTION_MOVE, 180f, 10f)
        assertEquals(listOf(0.25f, 1f), positions)

        // In hue mode the track under a quarter of the width shows hue 90.
        val bitmap = Bitmap.createBitmap(360, 20, Bitmap.Config.ARGB_8888)
        slider.draw(Canvas(bitmap))
        val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(bitmap.getPixel(90, 4), it) }
        assertHsv(90f, 1f, 1f, HsvColor(hsv[0], hsv[1], hsv[2]))
    }

    @Test
    fun sliderTrackCentredOnHandleAndResized() {
        val slider = ColorSliderView(activity(), xml(R.attr.sliderSize to "10px", R.attr.sliderHandleHeight to "30px",
            R.attr.sliderStrokeSize to "0px", R.attr.sliderStrokeColor to "#00000000", R.attr.sliderCornerRadius to "0px",
            R.attr.sliderStartColor to "#ff0000", R.attr.sliderEndColor to "#ff0000")).sized(200, 30)
        fun trackRows() = Bitmap.createBitmap(200, 30, Bitmap.Config.ARGB_8888).also { slider.draw(Canvas(it)) }
            .let { bitmap -> (0 until 30).filter { bitmap.getPixel(100, it) == android.graphics.Color.RED } }
        // The track sits in the middle of the 30 px handle, and a new track size shows without a new view size.
        assertEquals((10 until 20).toList(), trackRows())
        slider.sliderSize = 20f
        slider.sized(200, 30)
        assertEquals((5 until 25).toList(), trackRows())
    }
}
