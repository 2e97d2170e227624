/*
 * Checks the listeners of two text inputs. SelectionEditText reports each selection change as a
 * start and end pair. TextSearchView passes its query text to textListener as it is typed, on
 * submit and when closed.
 */
package org.lansaza.lib.widget

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextInputsTest {

    @Test
    fun selectionEditTextReportsSelections() {
        val edit = SelectionEditText(activity())
        val selections = mutableListOf<Pair<Int, Int>>()
        edit.setSelectionListener { start, end -> selections += start to end }
        edit.setText("sunny")
        edit.setSelection(1, 4)
        edit.setSelection(2)
        // setText may report a selection too, so only the last two reports are compared. A bare
        // cursor comes as equal start and end.
        assertEquals(listOf(1 to 4, 2 to 2), selections.takeLast(2))
    }

    @Test
    fun textSearchViewReportsTypingSubmitAndClose() {
        val search = TextSearchView(activity())
        val texts = mutableListOf<String?>()
        search.textListener = { texts += it }
        search.isIconified = false
        search.setQuery("rain", false)
        search.setQuery("snow", true)
        // The close button first clears the text, then closes the field.
        val close = search.findViewById<View>(androidx.appcompat.R.id.search_close_btn)!!
        close.performClick()
        close.performClick()
        // Submitting "snow" reports it a second time. The first close click clears the text to "",
        // and the second reports null as the field closes.
        assertEquals(listOf("rain", "snow", "snow", "", null), texts)
    }
}
