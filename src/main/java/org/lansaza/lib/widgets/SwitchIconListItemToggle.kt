/*
 * An action object that toggles its item; item must be set before the first invoke.
 */
package org.lansaza.lib.widgets

internal class SwitchIconListItemToggle : () -> Unit {

    lateinit var item: SwitchIconListItem

    override fun invoke() {
        item.toggle()
    }

}
