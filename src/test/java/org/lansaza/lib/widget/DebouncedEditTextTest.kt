/*
 * Drives DebouncedEditText through its callback. Each text change calls onStart at once, and only
 * the text still present once the delay has passed goes to load, whose value reaches onResult
 * later, which is why waitFor is used. Three quick changes give three starts but one load of the
 * last text. The clear icon sets empty text, which is loaded the same way.
 */
package org.lansaza.lib.widget

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.R
import org.lansaza.weather.waitFor
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebouncedEditTextTest {

    @Test
    fun deliversTheLastTextOnceAfterTheDelay() {
        val activity = activity()
        val input = DebouncedEditText(activity, xml(R.attr.debouncedInputText to "oslo", R.attr.debouncedInputHint to "City"))
        activity.setContentView(input)
        val events = mutableListOf<String>()
        input.attach(object : DebouncedEditText.DebouncedEditTextCallback<String> {
            override fun onStart() { events += "start" }
            override fun load(text: String?): String = text!!.uppercase()
            override fun onResult(result: String) { events += result }
        }, activity.lifecycle)
        assertEquals("oslo" to "City", input.inputText to input.hint)

        // Each assignment replaces the text, so only "lim" should survive the delay.
        listOf("l", "li", "lim").forEach { input.inputText = it }
        // 499 ms of looper time after the last change is still inside the delay, and the next 1 ms
        // reaches the 500 ms mark.
        idle(499)
        assertEquals(listOf("start", "start", "start"), events)
        idle(1)
        waitFor("the result") { events.size > 3 }
        assertEquals(listOf("start", "start", "start", "LIM"), events)
        val clear = input.findViewById<View>(R.id.input_debounced_drawable_clear_text)!!
        assertEquals(View.VISIBLE, clear.visibility)

        // The clear icon empties the text, which is loaded in turn.
        clear.performClick()
        idle(500)
        waitFor("the cleared result") { events.last() == "" }
    }
}
