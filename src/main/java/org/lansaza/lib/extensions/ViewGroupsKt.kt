package org.lansaza.lib.extensions

import android.content.Context
import android.view.View
import androidx.annotation.StringRes

/**
 * Fades this view in or out. A hidden view ends INVISIBLE, so it keeps its place in the layout;
 * showing starts from transparent when the view was not visible.
 */
fun View.animateVisibility(visible: Boolean, duration: Long = 100L) {
    animate().cancel()
    if (visible) {
        if (visibility != View.VISIBLE) {
            alpha = 0f
            visibility = View.VISIBLE
        }
        animate().alpha(1f).setDuration(duration).start()
    } else if (visibility == View.VISIBLE) {
        animate().alpha(0f).setDuration(duration).withEndAction { visibility = View.INVISIBLE }.start()
    }
}

/**
 * The string resource when one is given, else [text], else an empty text.
 */
fun Context.resolveText(@StringRes resId: Int?, text: CharSequence?): CharSequence =
    resId?.let { getText(it) } ?: text ?: ""
