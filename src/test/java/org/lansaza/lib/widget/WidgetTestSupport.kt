package org.lansaza.lib.widget

import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An activity as Android starts it, to build the views in. */
internal fun activity(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

/** The attributes a layout would give: pairs of attribute id and XML value. */
internal fun xml(vararg attrs: Pair<Int, String>): AttributeSet =
    Robolectric.buildAttributeSet().apply { attrs.forEach { addAttribute(it.first, it.second) } }.build()

/** Measures and lays the view out at this size, as its parent would. */
internal fun <V : View> V.sized(width: Int, height: Int): V = apply {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
}

/** Sends one touch event at (x, y) to the view. */
internal fun View.touch(action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis()) {
    val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
    dispatchTouchEvent(event)
    event.recycle()
}

/** A tap in the middle of the view, with the posted click run. */
internal fun View.tap() {
    val down = SystemClock.uptimeMillis()
    touch(MotionEvent.ACTION_DOWN, width / 2f, height / 2f, down)
    touch(MotionEvent.ACTION_UP, width / 2f, height / 2f, down)
    idle()
}

internal fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
