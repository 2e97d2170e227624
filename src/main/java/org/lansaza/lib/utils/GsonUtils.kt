/*
 * Holds one lazily built, pretty-printing Gson instance shared by callers.
 */
package org.lansaza.lib.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtils {

    val gson: Gson by lazy {
        GsonBuilder()
            .setPrettyPrinting()
            .create()
    }
}
