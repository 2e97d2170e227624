/*
 * A list row that shows the switch from the inflated layout, toggles it when the row is clicked
 * and exposes the switch's state through Checkable.
 */
package org.lansaza.lib.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.Switch
import org.lansaza.appviews.R

class SwitchIconListItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    IconListItem(context, attrs), Checkable {

    init {
        findViewById<Switch>(R.id.list_item_switch).visibility = View.VISIBLE
        onClickAction = SwitchIconListItemToggle().also { it.item = this }
    }

    /**
     * Each Checkable method looks up the switch by id again instead of keeping a reference, so all
     * three act on the view that the init block made visible.
     */
    override fun isChecked(): Boolean {
        return findViewById<Switch>(R.id.list_item_switch).isChecked
    }

    override fun setChecked(isChecked: Boolean) {
        findViewById<Switch>(R.id.list_item_switch).isChecked = isChecked
    }

    override fun toggle() {
        findViewById<Switch>(R.id.list_item_switch).toggle()
    }

}
