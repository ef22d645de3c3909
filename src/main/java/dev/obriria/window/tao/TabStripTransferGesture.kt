package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import dev.obriria.window.tao.workspace.TransferDragGesture

// One start-to-end gesture of a tab dragged along its strip.
internal class TabStripTransferGesture(
    private val workspace: TabWorkspace,
    private val motion: TabStripMotion,
    private val tab: TabEntry,
    private val coordinates: () -> LayoutCoordinates?,
) : TransferDragGesture {
    private var origin = 0f
    private var carry: TabStripCarry? = null

    // Takes the tab into the strip and starts carrying it from the press position.
    override fun onStart(pressPosition: Offset) {
        origin = pressPosition.x
        // A tab with no group has no strip to carry it along, so the gesture starts without a
        // carry and later drags are handed on at once.
        val group = tab.group ?: return
        workspace.takeInStrip(tab.id)
        // Travel of zero places the tab at its press position before any movement arrives.
        carry = TabStripCarry(workspace, motion, tab) { workspace.tabsOf(group).map { it.id } }.also { it.travel(0f) }
    }

    // Carries the tab along the strip. Once the pointer leaves the strip the carry is
    // abandoned and true is returned, so the drag is handed on.
    override fun onDrag(position: Offset): Boolean {
        val carry = carry ?: return true
        // A detached or missing layout gives a null pointer position, which leftTheStrip judges.
        val pointerInWindowPx = coordinates()?.takeIf { layout -> layout.isAttached }?.localToWindow(position)
        if (carry.leftTheStrip(pointerInWindowPx)) {
            carry.abandon()
            this.carry = null
            return true
        }
        // Offset is relative to the press, so a press at 40 and a pointer at 65 carry the tab 25
        // to the right.
        carry.travel(position.x - origin, true)
        return false
    }

    override fun onEnd(released: Boolean) {
        val carry = carry ?: return
        // Cleared before release or abandon so a repeated end does nothing.
        this.carry = null
        if (released) carry.release() else carry.abandon()
    }
}
