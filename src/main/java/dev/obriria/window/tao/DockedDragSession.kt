package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import dev.obriria.window.tao.workspace.ScreenDrag

/**
 * Drags a docked panel of [host]: once the pointer leaves the panel's [originRectPx] the satellite
 * floats at the pointer, its panel kept as a placeholder until the release; a release over a dock
 * zone docks it there.
 */
internal class DockedDragSession(
    workspace: SatelliteWorkspace,
    override val entry: SatelliteEntry,
    val host: TaoWindow,
    private val originRectPx: Rect,
    private val grabOffsetPx: Offset,
    override val initialPointerPx: Offset,
    private val scaleFactor: Float,
) : SatelliteDragSessionBase(workspace), ScreenDrag {
    /** Where the panel was docked, for its placeholder. */
    val from: SatellitePlacement.Docked? = entry.placement as? SatellitePlacement.Docked

    override fun step(pointerScreenPx: Offset): TransferDrop {
        // Once torn off, every step moves the floating window. Tearing happens at most once, and
        // only for a floatable panel whose pointer has left its origin rect.
        val torn = workspace.tornOff === this
        val tearing = !torn && entry.isFloatable && pointerScreenPx !in originRectPx
        if (torn || tearing) {
            // The grab offset keeps the same spot of the window under the pointer. Dividing by
            // scaleFactor turns pixels into dp: (300, 200) at scale 2 gives (150, 100).
            val topLeft = (pointerScreenPx - grabOffsetPx) / scaleFactor
            entry.windowState.pinAt(DpOffset(topLeft.x.dp, topLeft.y.dp))
        }
        // The window is pinned first, so its position is already set when tearOff runs.
        if (tearing) workspace.tearOff(this)
        return workspace.hover(entry, pointerScreenPx)
    }
}
