/*
 * Runs the owning item's onClickAction on each click, so a null action makes clicks do nothing.
 */
package org.lansaza.lib.widgets

import android.view.View

class IconListItemClickListener : View.OnClickListener {

    lateinit var item: IconListItem

    override fun onClick(v: View?) {
        item.onClickAction?.invoke()
    }

}
