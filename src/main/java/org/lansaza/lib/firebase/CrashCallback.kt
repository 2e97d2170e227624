/*
 * Single-method hook that receives the context, the failing thread and its throwable.
 */
package org.lansaza.lib.firebase

import android.content.Context

interface CrashCallback {
    fun onCrash(context: Context, thread: Thread, e: Throwable)
}
