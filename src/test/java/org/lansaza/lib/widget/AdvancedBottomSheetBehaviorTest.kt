package org.lansaza.lib.widget

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvancedBottomSheetBehaviorTest {

    private val throttleClock = TestScheduler()

    @Before
    fun throttleOnTestClock() = RxJavaPlugins.setComputationSchedulerHandler { throttleClock }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun offsetsAnchorAndSlideReports() {
        val activity = activity()
        val behavior = AdvancedBottomSheetBehavior<View>().apply { peekHeight = 200; isHideable = true }
        val anchor = View(activity)
        val coordinator = CoordinatorLayout(activity)
        // The sheet sits below a 100 px header, with a 40 px anchor at its top.
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(View(activity), MATCH_PARENT, 100)
            addView(coordinator, MATCH_PARENT, MATCH_PARENT)
        })
        coordinator.addView(FrameLayout(activity).apply { addView(anchor, MATCH_PARENT, 40) },
            CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).also { it.behavior = behavior })
        behavior.anchorView = anchor
        val reported = mutableListOf<Float>()
        behavior.slideCallback = { reported += it }
        settle()

        // Only a gesture starting on the anchor is the sheet's; the anchor is found in window coordinates.
        // The window sits 300 px down the screen (as a lower split-screen pane), so raw touches differ.
        val onAnchor = Rect().also { anchor.getGlobalVisibleRect(it) }
        val inside = listOf(onAnchor.centerY(), onAnchor.bottom + 60).map { y ->
            val down = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).map {
                val event = MotionEvent.obtain(down, down, it, onAnchor.exactCenterX(), y + 300f, 0)
                event.offsetLocation(0f, -300f)
                activity.window.decorView.dispatchTouchEvent(event)
                behavior.isTouchInside
            }.first()
        }
        assertEquals(listOf(true, false), inside)

        // A layout that changes no height reports nothing new.
        val afterLayout = reported.size
        repeat(2) { coordinator.requestLayout(); settle() }
        assertEquals(afterLayout, reported.size)

        // Collapsed shows the peek height, expanded the full height, hidden nothing.
        val pixels = listOf(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_EXPANDED,
            BottomSheetBehavior.STATE_HIDDEN).map {
            behavior.state = it
            settle()
            behavior.getOffsetPixels(1000)
        }
        assertEquals(listOf(200f, 1000f, 0f), pixels)
        assertEquals(-1f, reported.last())
    }

    /** Runs the main looper and the clock of the slide reports' throttle together. */
    private fun settle() = repeat(10) { throttleClock.advanceTimeBy(100, TimeUnit.MILLISECONDS); idle(100) }
}
