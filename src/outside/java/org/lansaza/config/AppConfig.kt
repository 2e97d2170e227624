/*
 * Provides one shared AppConfig built from a Context through SingletonHolder; it reports whether
 * the editor should open on start from a stored string.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.utils.SingletonHolder

class AppConfig private constructor(c: Context) : LocalConfigClient(c, true) {

    override fun clearCache() {}

    /**
     * Only a stored "true" in any letter case counts, so a missing key gives null and compares as
     * false.
     */
    fun prefersEditorOnStart(): Boolean =
            getString(PREFER_EDITOR_KEY, null).equals("true", ignoreCase = true)

    companion object : SingletonHolder<AppConfig, Context>(::AppConfig) {
        const val PREFER_EDITOR_KEY = "settings_on_start_prefer_editor"
    }

}
