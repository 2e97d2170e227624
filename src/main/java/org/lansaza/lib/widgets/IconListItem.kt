/*
 * A base list row that inflates its icon item layout into itself and sends clicks, through a
 * separate listener, to an onClickAction that subclasses may set.
 */
package org.lansaza.lib.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import org.lansaza.lib.R

open class IconListItem protected constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    internal var onClickAction : (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.k_icon_list_item, this)
        setOnClickListener(IconListItemClickListener().also { it.item = this })
    }

}
