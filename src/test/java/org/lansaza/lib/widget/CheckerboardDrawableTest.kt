/*
 * Draws CheckerboardDrawable into a 30 by 30 bitmap under Robolectric's native graphics, so that
 * real pixels can be read back. One case samples one pixel in from each cell's corner to check
 * that the pattern alternates. The other paints the bitmap blue first and checks that a fade from
 * transparent to black leaves that pixel fully opaque.
 */
package org.lansaza.lib.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckerboardDrawableTest {

    @Test
    fun drawsAlternatingCellsAcrossItsBounds() {
        // With 4 px cells, 30 px holds seven whole cells plus 2 px, so the loop checks columns and
        // rows 0 to 6. For example, cell (1, 0) is sampled at (5, 1) and must be dark.
        val drawable = CheckerboardDrawable().apply { cellSize = 4; setBounds(0, 0, 30, 30) }
        val bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        // Cell (column, row) is light when column + row is even, dark otherwise, over the whole area.
        val light = bitmap.getPixel(1, 1)
        val dark = bitmap.getPixel(5, 1)
        assertNotEquals(light, dark)
        for (column in 0 until 7) for (row in 0 until 7) {
            assertEquals(if ((column + row) % 2 == 0) light else dark, bitmap.getPixel(column * 4 + 1, row * 4 + 1))
        }
    }

    @Test
    fun fadeLeavesWhatLiesBeneath() {
        val drawable = CheckerboardDrawable().apply {
            gradientStartColor = Color.TRANSPARENT; gradientEndColor = Color.BLACK; setBounds(0, 0, 30, 30)
        }
        // The blue fill is what lies beneath the drawable, so any loss of alpha at (1, 1) would
        // come from the drawable itself.
        val bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        drawable.draw(Canvas(bitmap))
        // The fade hides the pattern at the top; the blue beneath stays opaque.
        assertEquals(255, Color.alpha(bitmap.getPixel(1, 1)))
    }
}
