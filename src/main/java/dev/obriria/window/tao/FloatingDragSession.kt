package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset
import dev.obriria.window.tao.workspace.ScreenDrag
import kotlin.math.roundToInt

/** Moves a floating satellite's window with the pointer; a release over a dock zone docks it. */
internal class FloatingDragSession(
    workspace: SatelliteWorkspace,
    private val entry: SatelliteEntry,
    private val origin: SatelliteDragOrigin.FloatingWindow,
    private val grabOffsetPx: Offset,
    private val initialPointerPx: Offset,
) : SatelliteDragSessionBase(workspace), ScreenDrag {
    init {
        workspace.beginDrag(this)
    }

    override fun update(pointerScreenPx: Offset) {
        if (isLive) step(pointerScreenPx)
    }

    private fun step(pointerScreenPx: Offset): TransferDrop {
        val topLeft = pointerScreenPx - grabOffsetPx
        origin.move(topLeft.x.roundToInt(), topLeft.y.roundToInt())
        return workspace.hover(entry, pointerScreenPx)
    }

    override fun end(pointerScreenPx: Offset) {
        if (!isLive) return
        val drop = step(pointerScreenPx)
        cancel()
        // A release where the press was is a click, not a drop.
        if (drop is TransferDrop.Dock && pointerScreenPx != initialPointerPx) workspace.dock(entry, drop.target)
    }
}
