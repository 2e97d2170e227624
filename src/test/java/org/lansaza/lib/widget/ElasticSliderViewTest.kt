package org.lansaza.lib.widget

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.R
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElasticSliderViewTest {

    @Test
    fun slidesTowardTheDragAndTapSide() {
        // 200 px wide with an 8 px bar: the bar moves 92 px each way; steps are 16 px apart.
        val slider = ElasticSliderView(activity(), xml(R.attr.elasticSlideCenterStrokeSize to "8px",
            R.attr.elasticSlideStepDistance to "8px")).sized(200, 40)
        val slides = mutableListOf<Int>()
        slider.onSlideCallback = { direction, _ -> slides += direction }

        val down = SystemClock.uptimeMillis()
        slider.touch(MotionEvent.ACTION_DOWN, 100f, 20f, down)
        // 60 px right is speed level 7: one slide now, then one every 1000 - 7 * 90 = 370 ms.
        slider.touch(MotionEvent.ACTION_MOVE, 160f, 20f, down)
        assertEquals(listOf(1), slides)
        idle(370)
        assertEquals(listOf(1, 1), slides)
        // Dragged as far to the left, the level stays and the next repeat slides left.
        slider.touch(MotionEvent.ACTION_MOVE, 40f, 20f, down)
        idle(370)
        assertEquals(listOf(1, 1, -1), slides)
        // Lifting stops the repeats.
        slider.touch(MotionEvent.ACTION_UP, 40f, 20f, down)
        idle(2000)
        assertEquals(3, slides.size)

        // A tap away from the centre slides once toward its side; one near the centre does nothing.
        listOf(190f, 10f, 105f).forEach {
            val tap = SystemClock.uptimeMillis()
            slider.touch(MotionEvent.ACTION_DOWN, it, 20f, tap)
            slider.touch(MotionEvent.ACTION_UP, it, 20f, tap)
            idle(1000)
        }
        assertEquals(listOf(1, 1, -1, 1, -1), slides)
    }
}
