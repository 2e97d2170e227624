/*
 * An AppCompatEditText that reports every selection change to one listener as start and end
 * indexes, after the framework's own handling. Setting a new listener replaces the previous one,
 * and with none set, changes are ignored.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatEditText

class SelectionEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var selectionListener: ((Int, Int) -> Unit)? = null

    fun setSelectionListener(listener: (Int, Int) -> Unit) {
        selectionListener = listener
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        selectionListener?.let {
            it(selStart, selEnd)
        }

    }

}
