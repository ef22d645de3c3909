package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset
import dev.obriria.window.tao.workspace.ScreenDrag
import kotlin.math.roundToInt

/** Moves a floating satellite's window with the pointer; a release over a dock zone docks it. */
internal class FloatingDragSession(
    workspace: SatelliteWorkspace,
    override val entry: SatelliteEntry,
    private val origin: SatelliteDragOrigin.FloatingWindow,
    private val grabOffsetPx: Offset,
    override val initialPointerPx: Offset,
) : SatelliteDragSessionBase(workspace), ScreenDrag {
    override fun step(pointerScreenPx: Offset): TransferDrop {
        // This keeps the grab point under the pointer. For example, pointer (500, 300) minus grab
        // (20, 10) moves the window to (480, 290), rounded to whole pixels.
        val topLeft = pointerScreenPx - grabOffsetPx
        origin.move(topLeft.x.roundToInt(), topLeft.y.roundToInt())
        return workspace.hover(entry, pointerScreenPx)
    }
}
