package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import dev.obriria.window.tao.workspace.ScreenDrag
import dev.obriria.window.tao.workspace.sanitizedOrNull
import dev.obriria.window.tao.workspace.toWindowCoordinate

// Drag of a tab that carries its own window: the window follows the pointer, and
// on release the tab moves to the drop target under it, if there is one.
internal class TabWindowDragSession private constructor(
    workspace: TabWorkspace,
    private val entry: TabEntry,
    private val origin: TabDragOrigin.Strip,
    private val grabOffsetPx: Offset,
    private var pointer: Offset,
) : TabDragSessionBase(workspace), ScreenDrag {
    override fun update(pointerScreenPx: Offset) {
        if (!isLive) return
        // A pointer that fails sanitizing keeps the last good position, so the window does not
        // jump.
        pointer = pointerScreenPx.sanitizedOrNull() ?: pointer

        val topLeft = pointer - grabOffsetPx
        origin.move(topLeft.x.toWindowCoordinate(), topLeft.y.toWindowCoordinate())

        workspace.dropPreview = workspace.dropTargetAt(stripScreenRectPx(topLeft), pointer, entry, entry.group)
        workspace.dragPointerScreenPx = pointer
    }

    // Screen rect of the origin window's strip when the window's outer top-left is at topLeftPx.
    private fun stripScreenRectPx(topLeftPx: Offset): Rect? {
        val strip = workspace.stripHosts[origin.window] ?: return null
        val frame = origin.outerBoundsPx() ?: return null
        val clientOrigin = strip.clientOriginPx() ?: return null
        // Distance from the outer frame to the client area, such as a title bar, so the strip rect
        // follows the window's outer top-left.
        val inset = clientOrigin -
            Offset(frame[0].toFloat(), frame[1].toFloat())
        return strip.layoutBoundsInWindowPx.translate(topLeftPx + inset)
    }

    override fun end(pointerScreenPx: Offset) {
        if (!isLive) return
        // Final update makes the preview match the release position before it is read.
        update(pointerScreenPx)
        val target = workspace.dropPreview
        // Target is read before cancel, which may clear the preview.
        cancel()
        target?.let { workspace.move(entry.id, it.group, it.index) }
    }

    internal companion object {
        /** Starts moving [entry]'s window from [pointerScreenPx]; null while its bounds are unknown. */
        fun start(workspace: TabWorkspace, entry: TabEntry, origin: TabDragOrigin.Strip, pointerScreenPx: Offset): TabWindowDragSession? {
            val frame = origin.outerBoundsPx() ?: return null
            val grabOffset = pointerScreenPx - Offset(frame[0].toFloat(), frame[1].toFloat())
            return TabWindowDragSession(workspace, entry, origin, grabOffset, pointerScreenPx).also { workspace.beginDrag(it, entry) }
        }
    }
}
