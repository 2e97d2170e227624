package org.lansaza.lib.widgets

import android.widget.FrameLayout

open class IconListItem protected constructor() : FrameLayout(null) {

    /**
     * Called by IconListItemClickListener; null makes clicks do nothing.
     */
    internal var onClickAction : (() -> Unit)? = null

}
