package org.lansaza.app

import android.app.Activity
import android.content.SharedPreferences
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.lansaza.apptheme.R
import org.lansaza.config.provider.LocalConfigProvider

/**
 * Base activity class
 */
abstract class KActivity : AppCompatActivity() {

    /**
     * Posting to the main looper runs onSettingsChanged on the UI thread, where subclasses may
     * call recreate().
     */
    private val settingsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            onSettingsChanged()
        }
    }

    /**
     * All KActivity subclasses share the private "editor" file, so the same key in two activities
     * holds one value.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        getSharedPreferences("editor", Activity.MODE_PRIVATE)
    }

    /**
     * Called when any settings has been changed
     */
    open fun onSettingsChanged() {
    }

    /**
     * Autofill is disabled for the whole view tree. The attribute exists only from API 26, hence
     * the version check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // disable auto-fill
            window?.decorView?.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Treats the toolbar Up button as Back and consumes the event, so the superclass never
            // sees it.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume. Changes made while paused are not delivered, so subclasses must
        // recheck their state in onResume.
        contentResolver.unregisterContentObserver(settingsObserver)
    }

    override fun onResume() {
        super.onResume()
        // With notifyForDescendants true, changes to any URI under the config content URI also
        // trigger onSettingsChanged.
        contentResolver.registerContentObserver(LocalConfigProvider.configUri(this), true, settingsObserver)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // The toolbar is optional. Layouts without R.id.toolbar keep the default action bar setup.
        findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowTitleEnabled(false)
            }
        }
    }

    /**
     * Provides an string saved into current activity preferences
     *
     * @param key          the preference key for storing the value
     * @param defaultValue the default value to use
     */
    protected class PersistentString(private val key: String, private val defaultValue: String) : ReadWriteProperty<KActivity, String> {
        override fun getValue(thisRef: KActivity, property: KProperty<*>): String {
            // Returns defaultValue only when the key is absent. A stored value, including an empty
            // one, wins.
            return thisRef.sharedPreferences.getString(key, null) ?: defaultValue
        }

        override fun setValue(thisRef: KActivity, property: KProperty<*>, value: String) {
            // apply() commits in memory at once and writes to disk asynchronously, so a later
            // getValue already sees the new value.
            thisRef.sharedPreferences.edit().putString(key, value).apply()
        }
    }

    /**
     * Provides an integer saved into current activity preferences
     *
     * @param key          the preference key for storing the value
     * @param defaultValue the default value to use
     */
    protected class PersistentInt(private val key: String, private val defaultValue: Int) : ReadWriteProperty<KActivity, Int> {
        override fun getValue(thisRef: KActivity, property: KProperty<*>): Int {
            // SharedPreferences throws ClassCastException if the key already holds a non-int
            // value.
            return thisRef.sharedPreferences.getInt(key, defaultValue)
        }

        override fun setValue(thisRef: KActivity, property: KProperty<*>, value: Int) {
            thisRef.sharedPreferences.edit().putInt(key, value).apply()
        }
    }

    /**
     * Provides a boolean saved into current activity preferences
     *
     * @param key          the preference key for storing the value
     * @param defaultValue the default value to use
     */
    protected class PersistentBoolean(private val key: String, private val defaultValue: Boolean) : ReadWriteProperty<KActivity, Boolean> {
        override fun getValue(thisRef: KActivity, property: KProperty<*>): Boolean {
            return thisRef.sharedPreferences.getBoolean(key, defaultValue)
        }

        override fun setValue(thisRef: KActivity, property: KProperty<*>, value: Boolean) {
            thisRef.sharedPreferences.edit().putBoolean(key, value).apply()
        }
    }
}
