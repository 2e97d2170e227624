/*
 * Checks that ProgressTask and ProgressAsyncTask each show a ProgressDialog titled from the given
 * string resource while their work runs, hide it once onPostExecute has run on the main looper,
 * and pass the background result to the subclass's onPostExecute.
 */
package org.lansaza.lib.dialogs

import android.app.Activity
import android.app.ProgressDialog
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.weather.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProgressTaskTest {

    @Test
    fun runsItsWorkWithTheDialogShownThenDismissed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<Int>()
        val shown = mutableListOf<Boolean>()
        // Each call fetches the latest dialog, so checks after the second task see its own dialog.
        fun dialog() = ShadowDialog.getLatestDialog() as ProgressDialog

        val task = object : ProgressTask<Int, Unit, Int>(activity, R.string.app_name) {
            override fun doInBackground(vararg params: Int?) = params.sumOf { it!! }
            override fun onPostExecute(result: Int) { super.onPostExecute(result); results += result }
        }.execute(2, 3)
        // The dialog shows straight after execute.
        shown += dialog().isShowing
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog()).title)
        // get waits for doInBackground; only idling the main looper then runs onPostExecute, after
        // which the dialog is expected hidden.
        task.get()
        shadowOf(Looper.getMainLooper()).idle()
        shown += dialog().isShowing

        object : ProgressAsyncTask<String, Unit, Int>(activity, R.string.app_name) {
            override fun doInBackground(vararg params: String?) = params.size
            override fun onPostExecute(result: Int) { super.onPostExecute(result); results += result }
        }.execute("a", "b").get()
        // Still showing after get returns, because onPostExecute waits for the looper.
        shown += dialog().isShowing
        shadowOf(Looper.getMainLooper()).idle()
        shown += dialog().isShowing
        // 2 plus 3 gives 5; two string parameters give 2.
        assertEquals(listOf(5, 2), results)
        assertEquals(listOf(true, false, true, false), shown)
    }
}
