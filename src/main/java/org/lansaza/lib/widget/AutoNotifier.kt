/*
 * Computes a DiffUtil diff between two lists and replays it onto the receiving adapter as
 * fine-grained insert, remove, move and change notifications. The caller's compareItems decides
 * which old and new entries are the same item, and equality of the entries then decides whether
 * that item's contents changed. The optional payload function allows partial rebinds. The diff
 * runs synchronously on the calling thread, and the adapter should already serve newList when the
 * updates are dispatched.
 */
package org.lansaza.lib.widget

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Interface to expose utility methods to notify adapters easily on data changes.
 */
interface AutoNotifier {
    /**
     * Default helper method to automatically call optimal notify methods from the diff of the two lists
     */
    fun <T> RecyclerView.Adapter<*>.autoNotify(
        oldList: List<T>,
        newList: List<T>,
        compareItems: (T, T) -> Boolean,
        comparePayload: ((T, T) -> Any?)? = null,
    ) {

        val diff =
            DiffUtil.calculateDiff(
                object : DiffUtil.Callback() {
                    override fun getChangePayload(
                        oldItemPosition: Int,
                        newItemPosition: Int,
                    ): Any? {
                        // DiffUtil asks for a payload only for pairs judged the same item with
                        // different contents; a null from comparePayload, or no function at all,
                        // falls back to the base callback, which gives no payload and so a full
                        // rebind.
                        return comparePayload?.invoke(
                            oldList[oldItemPosition],
                            newList[newItemPosition],
                        ) ?: super.getChangePayload(oldItemPosition, newItemPosition)
                    }

                    override fun getOldListSize(): Int {
                        return oldList.size
                    }

                    override fun getNewListSize(): Int {
                        return newList.size
                    }

                    override fun areItemsTheSame(
                        oldItemPosition: Int,
                        newItemPosition: Int,
                    ): Boolean {
                        return compareItems(
                            oldList[oldItemPosition],
                            newList[newItemPosition],
                        )
                    }

                    override fun areContentsTheSame(
                        oldItemPosition: Int,
                        newItemPosition: Int,
                    ): Boolean {
                        // Relies on equals of T; if T does not override it, only the same instance
                        // counts as unchanged.
                        return oldList[oldItemPosition] == newList[newItemPosition]
                    }
                },
            )

        diff.dispatchUpdatesTo(this)
    }
}
