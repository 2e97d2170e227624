/*
 * Robolectric tests of KActivity through a subclass that counts onSettingsChanged calls and
 * declares three persistent properties. The tests check that config changes reach the activity
 * only while it is resumed, that the home item finishes it, that a toolbar becomes the action bar
 * only when the content has a view with the toolbar id, and that property values outlive the
 * instance in the "editor" preferences. Rx IO work is sent to the trampoline scheduler before each
 * test and the hooks are reset after.
 */
package org.lansaza.app

import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.apptheme.R
import org.lansaza.config.provider.LocalConfigProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class SettingsTestActivity : KActivity() {
    /**
     * Raised once per delivered settings change; the first test reads it after each idle of the
     * main looper.
     */
    var changes = 0
    /**
     * Defaults are "def", 3 and true; the last test stores other values and reads them back from a
     * second instance.
     */
    var name by PersistentString("name", "def")
    var count by PersistentInt("count", 3)
    var flag by PersistentBoolean("flag", true)

    override fun onSettingsChanged() {
        changes++
    }
}

@RunWith(RobolectricTestRunner::class)
class KActivityTest {

    @Before
    fun writeOnCallingThread() {
        // Work on the Rx IO scheduler runs on the calling thread, so it has finished when each
        // call returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    private fun launch() = Robolectric.buildActivity(SettingsTestActivity::class.java).setup()

    @Test
    fun providerChangeFiresOnSettingsChangedWhileResumed() {
        val controller = launch()
        val activity = controller.get()
        LocalConfigProvider.setConfigString2(activity, "settings_a", "1")
        // Idling the main looper delivers the pending change notification, which raises the count
        // to 1.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.changes)

        // After pause the second change leaves the count at 1, so changes are only handled while
        // resumed.
        controller.pause()
        LocalConfigProvider.setConfigString2(activity, "settings_a", "2")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.changes)
    }

    @Test
    fun upActsAsBack() {
        val activity = launch().get()
        // android.R.id.home is the Up button; the test expects it handled and the activity
        // finishing, as Back would.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun toolbarSetUpOnlyWhenLayoutHasOne() {
        val activity = launch().get()
        activity.setContentView(android.R.layout.simple_list_item_1)
        // A layout without a toolbar leaves no support action bar.
        assertNull(activity.supportActionBar)

        (activity.window.decorView as ViewGroup).addView(Toolbar(activity).apply { id = R.id.toolbar })
        // The added view carries R.id.toolbar, so this setContentView finds it; of the two masked
        // flags only home-as-up is expected, so the title is hidden.
        activity.setContentView(android.R.layout.simple_list_item_1)
        val shown = activity.supportActionBar!!.displayOptions and (ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, shown)
    }

    @Test
    fun propertiesDefaultThenKeptInEditorPreferences() {
        val first = launch().get()
        assertEquals(Triple("def", 3, true), Triple(first.name, first.count, first.flag))
        // Empty string, zero and false differ from every default, so the second instance shows
        // stored values rather than defaults.
        first.name = ""
        first.count = 0
        first.flag = false

        val second = launch().get()
        assertEquals(Triple("", 0, false), Triple(second.name, second.count, second.flag))
        // The name is read straight from the "editor" preferences under the property's key.
        assertEquals("", second.getSharedPreferences("editor", 0).getString("name", null))
    }
}
