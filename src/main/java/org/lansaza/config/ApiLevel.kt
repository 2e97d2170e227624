package org.lansaza.config

import android.os.Build
import kotlin.jvm.JvmStatic

/**
 * Static provider for API level checks.
 */
object ApiLevel {

    /**
     * true if API >= 24
     */
    @JvmStatic
    val isApi24: Boolean by lazy {
        // Evaluated once, on first read. SDK_INT cannot change while the process runs, so the
        // cached value stays correct.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }


    /**
     * true if API >= 26
     */
    @JvmStatic
    val isApi26: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }


    /**
     * true if API >= 29
     */
    @JvmStatic
    val isApi29: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }


    /**
     * true if API >= 30
     */
    @JvmStatic
    val isApi30: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }


}
