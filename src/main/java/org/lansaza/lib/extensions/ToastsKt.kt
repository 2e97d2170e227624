package org.lansaza.lib.extensions

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows a short toast with [text], or with the string [resId] when no text is given.
 */
fun Context.toast(text: CharSequence? = null, @StringRes resId: Int? = null) {
    val message = text ?: resId?.let { getString(it) } ?: return
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
