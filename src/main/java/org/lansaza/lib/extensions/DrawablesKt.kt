package org.lansaza.lib.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes

/**
 * Resolves a theme attribute to a drawable, e.g. selectableItemBackground; null when the theme
 * does not set it.
 */
fun Context.getDrawableAttr(@AttrRes attr: Int): Drawable? {
    val typedArray = obtainStyledAttributes(intArrayOf(attr))
    return try {
        typedArray.getDrawable(0)
    } finally {
        typedArray.recycle()
    }
}

/**
 * Resolves a float theme attribute, e.g. android:disabledAlpha; 0 when the theme does not set it.
 */
fun Context.getFloatAttr(@AttrRes attr: Int): Float {
    val typedArray = obtainStyledAttributes(intArrayOf(attr))
    return try {
        typedArray.getFloat(0, 0f)
    } finally {
        typedArray.recycle()
    }
}
