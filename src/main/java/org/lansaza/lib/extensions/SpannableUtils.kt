/*
 * Attaches bullet, clickable and foreground-color spans to a Spannable, clamping start and end
 * into 0..length so indices past either end are trimmed to the text. Each helper returns the same
 * Spannable, so calls can be chained after toSpannable.
 */
package org.lansaza.lib.extensions

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.BulletSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.annotation.ColorInt

/**
 * On a five-character text, start -3 and end 10 become 0 and 5, so the span covers the whole text.
 */
fun Spannable.addBulletSpan(start: Int, end: Int): Spannable = apply {
    this.setSpan(
        BulletSpan(),
        start.coerceIn(0, length),
        end.coerceIn(0, length),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
}

fun Spannable.setClickSpan(start: Int, end: Int, action: () -> Unit): Spannable = apply {
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            action()
        }

        // Keeps the default link styling from super but removes the underline and draws the text
        // fake-bold instead.
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            ds.isFakeBoldText = true
        }
    },
        start.coerceIn(0, length),
        end.coerceIn(0, length),
        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
}

fun Spannable.setColorSpan(@ColorInt color: Int, start: Int, end: Int): Spannable = apply {
    setSpan(ForegroundColorSpan(color),
        start.coerceIn(0, length),
        end.coerceIn(0, length),
        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
}

/**
 * Removes every span of the given [clazz] type.
 */
fun Spannable.removeSpansOfType(clazz: Class<*>) {
    getSpans(0, length, clazz).forEach { removeSpan(it) }
}

fun String.toSpannable(): Spannable = SpannableString(this)
