/*
 * Cuts a strip off one side of a rectangle, clamped so that it never extends past the opposite
 * edge.
 */
package dev.obriria.window.tao

import androidx.compose.ui.geometry.Rect

/** The strip [widthPx] wide along [side] inside [rect]. */
internal fun edgeStripPx(rect: Rect, side: DockSide, widthPx: Float): Rect = when (side) {
    // For a rect from 0 to 100, a width of 30 gives right 30; a width of 200 leaves right at 100.
    DockSide.Left -> rect.copy(right = minOf(rect.right, rect.left + widthPx))
    DockSide.Right -> rect.copy(left = maxOf(rect.left, rect.right - widthPx))
    DockSide.Top -> rect.copy(bottom = minOf(rect.bottom, rect.top + widthPx))
    DockSide.Bottom -> rect.copy(top = maxOf(rect.top, rect.bottom - widthPx))
}
