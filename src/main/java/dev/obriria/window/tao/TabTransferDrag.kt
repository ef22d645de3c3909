package dev.obriria.window.tao

import androidx.compose.ui.geometry.Size
import dev.obriria.window.tao.dnd.TaoDragAndDropManager
import dev.obriria.window.tao.workspace.TransferDrag
import dev.obriria.window.tao.workspace.TransferGhostSource

// A tab carried out of its strip: a strip that takes the drop moves it there; released anywhere
// else, it tears off into a new group window under the pointer.
internal class TabTransferDrag(
    private val workspace: TabWorkspace,
    val entry: TabEntry,
    override val ghostSource: TransferGhostSource,
    override val ghostSizePx: Size,
) : TransferDrag {
    /**
     * The last strip target set; if none was set, ending the drag moves nothing.
     */
    private var drop: TabDropTarget? = null

    override val title: String get() = entry.title

    fun setDrop(target: TabDropTarget) {
        drop = target
    }

    override fun end() {
        // Only the live drag acts, so a repeated end or an end after cancel does nothing.
        if (!workspace.isLiveDrag(this)) return
        val target = drop
        // The drag is released before the move, so the move does not happen while the drag is
        // still live.
        workspace.releaseDrag(this)
        target?.let { workspace.move(entry.id, it.group, it.index) }
    }

    override fun cancel() {
        // Only the live drag acts, so a repeated cancel does nothing.
        if (!workspace.isLiveDrag(this)) return
        workspace.releaseDrag(this)
        // The transfer is still the live one while it completes, so its release point is known.
        TaoDragAndDropManager.active?.let { workspace.tearOff(entry, it.pointerScreenPx, it.source.scaleFactor) }
    }
}
