/*
 * Checks that an adapter using AutoNotifier turns list replacements into RecyclerView range
 * notifications. Items are matched by id to find inserts and removals, and a changed name is sent
 * as the change payload. The setter keeps the old list and stores the new one before notifying, so
 * getItemCount already reflects the new list when observers run.
 */
package org.lansaza.lib.widget

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoNotifierTest {

    private data class City(val id: Int, val name: String)

    private class Cities : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AutoNotifier {
        var items = listOf<City>()
            set(value) {
                val old = field
                field = value
                // Items with the same id are the same entry; the second lambda supplies the
                // payload for a changed one, here the new name.
                autoNotify(old, value, { a, b -> a.id == b.id }, { _, b -> b.name })
            }
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    }

    @Test
    fun notifiesInsertRemovalAndChange() {
        val adapter = Cities()
        val events = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { events += "insert $start $count" }
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "remove $start $count" }
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { events += "change $start $count $payload" }
            override fun onItemRangeMoved(from: Int, to: Int, count: Int) { events += "move $from $to" }
        })
        val oslo = City(1, "Oslo")
        val lima = City(2, "Lima")
        val rome = City(3, "Rome")
        adapter.items = listOf(oslo, rome)
        adapter.items = listOf(oslo, lima, rome)
        adapter.items = listOf(oslo, rome)
        adapter.items = listOf(oslo, rome.copy(name = "Roma"))
        // Empty to two inserts at 0; Lima goes in and out at 1; renamed Rome keeps id 3, so it is
        // one change at 1 with payload Roma rather than a removal and insertion.
        assertEquals(listOf("insert 0 2", "insert 1 1", "remove 1 1", "change 1 1 Roma"), events)
    }
}
