package dev.obriria.window.tao

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import dev.obriria.window.ExperimentalNucleusApi

/** A splitter on the inner edge of [side]'s dock band. */
@ExperimentalNucleusApi
public interface DockSplitterScope {
    public val side: DockSide

    /** Makes this element resize the band when dragged. */
    public fun Modifier.dockSplitterDrag(): Modifier
}

internal class DockSplitterScopeImpl(
    private val workspace: SatelliteWorkspace,
    override val side: DockSide,
) : DockSplitterScope {
    /**
     * Keyed on workspace and side, so the gesture restarts only when either changes.
     */
    override fun Modifier.dockSplitterDrag(): Modifier = pointerInput(workspace, side) {
        // Each change is consumed so that ancestors do not handle the same drag.
        detectDragGestures { change, drag ->
            change.consume()
            // Towards the content widens a band on the left or top, narrows one on the right or bottom.
            val delta = (if (side.isVertical) drag.x else drag.y).toDp()
            // For example, dragging a right band's splitter 10 dp left gives drag.x = -10, which
            // becomes +10 dp.
            workspace.resizeDock(side, if (side == DockSide.Left || side == DockSide.Top) delta else -delta)
        }
    }.pointerHoverIcon(if (side.isVertical) TaoPointerIcons.resizeEastWest else TaoPointerIcons.resizeNorthSouth)
}
