/*
 * Models a dock drop target as a strip plus optional insertion slots. A point hits the zone if it
 * falls in either, and slotAt picks the slot whose rectangle lies closest to the point.
 */
package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

data class DockDropZone(
    val strip: Rect,
    val slots: List<Rect> = emptyList(),
) {
    /**
     * Shifts the strip and every slot by the same offset, so hit tests stay consistent in the new
     * space.
     */
    fun translate(offset: Offset): DockDropZone =
        DockDropZone(
            strip = strip.translate(offset),
            slots = slots.map { it.translate(offset) },
        )

    operator fun contains(point: Offset): Boolean =
        point in strip || slots.any { point in it }

    /** Nearest non-empty insertion slot to [point], or null when there is none. */
    fun slotAt(point: Offset): Int? =
        slots.indices
            .filter { !slots[it].isEmpty }
            .minByOrNull { distanceSquared(slots[it], point) }

    private fun distanceSquared(rect: Rect, point: Offset): Float {
        // The outside gap is zero when x lies between left and right; for example, left 10, right
        // 20 and x 25 give dx 5.
        val dx = maxOf(rect.left - point.x, 0f, point.x - rect.right)
        val dy = maxOf(rect.top - point.y, 0f, point.y - rect.bottom)
        return dx * dx + dy * dy
    }
}
