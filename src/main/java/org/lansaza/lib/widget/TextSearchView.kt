/*
 * A SearchView that sends query text to a single textListener: each edit and each submit pass the
 * current text, and closing passes null. The query callbacks return true to mark the event
 * handled, while close returns false so the default close behavior still runs.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SearchView

class TextSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SearchView(context, attrs, defStyleAttr) {

    var textListener: ((String?) -> Unit)? = null

    init {
        setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean {
                textListener?.invoke(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                textListener?.invoke(newText)
                return true
            }
        })
        setOnCloseListener {
            textListener?.invoke(null)
            false
        }
    }

}
