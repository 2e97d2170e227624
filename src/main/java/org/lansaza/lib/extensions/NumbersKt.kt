package org.lansaza.lib.extensions

import android.content.res.Resources
import android.util.TypedValue

/**
 * Converts this many dp to pixels with the system display metrics, so it needs no context (a
 * Drawable can call it too).
 */
fun Int.dpToPx(): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), Resources.getSystem().displayMetrics)
