package dev.obriria.window.tao

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import dev.obriria.window.tao.workspace.positionInWindowPx

// Drop target for tab transfers into one group's strip: previews the insertion
// point while the drag hovers and hands it to the drag on drop.
internal class TabTransferTarget(
    private val workspace: TabWorkspace,
    private val group: TabWindowGroup,
) : DragAndDropTarget {
    override fun onEntered(event: DragAndDropEvent) {
        preview(event)
    }

    override fun onMoved(event: DragAndDropEvent) {
        preview(event)
    }

    override fun onEnded(event: DragAndDropEvent) {
        clearPreview()
    }

    override fun onExited(event: DragAndDropEvent) {
        clearPreview()
    }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        // No transfer in progress means the drop is refused and left to other targets.
        val drag = workspace.transferDrag ?: return false
        val target = insertion(drag, event) ?: return false
        drag.setDrop(target)
        clearPreview()
        return true
    }

    // Dropping a group's only tab back onto its own strip is no drop.
    private fun insertion(
        drag: TabTransferDrag,
        event: DragAndDropEvent,
    ): TabDropTarget? =
        if (drag.entry.group === group && group.tabIds.size == 1) {
            // Removing and re-adding the sole tab would leave the group unchanged.
            null
        } else {
            TabDropTarget(group, workspace.insertionIndex(group, event.positionInWindowPx().x, drag.entry))
        }

    private fun preview(event: DragAndDropEvent) {
        val drag = workspace.transferDrag ?: return
        workspace.dropPreview = insertion(drag, event)
    }

    private fun clearPreview() {
        // Only clears a preview this group owns, so leaving one strip does not wipe a preview
        // another strip has just set.
        if (workspace.dropPreview?.group === group) workspace.dropPreview = null
    }
}
