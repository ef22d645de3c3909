package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset

// Carries one tab along its strip ([order] gives the strip's tab ids): the tab follows the
// pointer's travel from the press, and a release puts it where it is then, settling into its new
// slot at the speed it was carried.
internal class TabStripCarry(
    private val workspace: TabWorkspace,
    private val motion: TabStripMotion,
    private val tab: TabEntry,
    private val order: () -> List<String>,
) {
    private val velocity = CarryVelocity()
    /**
     * Offset from the press, in px, along the strip.
     */
    private var travelPx = 0f

    fun travel(px: Float, sample: Boolean = false) {
        travelPx = px
        // Only sampled travel feeds the release velocity.
        if (sample) velocity.sample(px)
        motion.carry(tab.id, px)
    }

    /** Whether [pointerInWindowPx] is off the strip by more than half its height; unknown counts as off. */
    fun leftTheStrip(pointerInWindowPx: Offset?): Boolean {
        val strip = tab.group?.window?.let(workspace.stripHosts::get)?.layoutBoundsInWindowPx ?: return true
        // For a strip 36 px tall, the pointer may go 18 px beyond any edge and still count as on
        // it.
        return pointerInWindowPx == null || pointerInWindowPx !in strip.inflate(strip.height / 2)
    }

    fun abandon() = motion.settle(tab.id, travelPx, velocity.perSecond())

    fun release() {
        // Without a group or a slot, the tab just settles back to where it was.
        val group = tab.group ?: return abandon()
        val slot = group.slotInWindowPx(tab.id) ?: return abandon()
        val slots = group.slotsInWindowPx
        val from = order().indexOf(tab.id)
        // The landing index comes from the tab's centre after its travel.
        val to = workspace.insertionIndex(group, slot.center.x + travelPx, tab)
        // Moving left, the tab takes the left of the slot it lands on; moving right, its right.
        val left = when {
            to < from -> slots[to].left
            to > from -> slots[to].right - slot.width
            else -> slot.left
        }
        workspace.move(tab.id, group, to)
        // It settles from where it is drawn: slot left 100, travel 170 and a landing left of 260
        // start it 10 px off its new slot.
        motion.settle(tab.id, slot.left + travelPx - left, velocity.perSecond())
    }
}
