/*
 * Item decoration that gives each child's adapter position, the current item count, the offset
 * rectangle and the view to a callback supplied by the caller, which sets the offsets.
 */
package org.lansaza.lib.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PositionDecoration(
    val positionCallback: (Int, Int, Rect, View) -> Unit,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val position = parent.getChildAdapterPosition(view)

        // Children with no adapter position get no callback and keep outRect as it was passed in.
        if (position == RecyclerView.NO_POSITION) return

        positionCallback.invoke(position, state.itemCount, outRect, view)
    }
}
