/*
 * Lets a hit on this element also reach the siblings under it: the node handles no pointer events
 * itself and only answers true to sharePointerInputWithSiblings.
 */
package dev.obriria.window

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

/** Lets the siblings under this element receive the pointer input that hits it, too. */
internal fun Modifier.shareHitTestWithSiblings(): Modifier = this then ShareHitTestElement

private object ShareHitTestElement : ModifierNodeElement<ShareHitTestNode>() {
    override fun create() = ShareHitTestNode()
    override fun update(node: ShareHitTestNode) {}
    /**
     * One object with identity equality and a constant hash, so re-applying the modifier is seen
     * as unchanged and the node is kept.
     */
    override fun hashCode(): Int = 0
    override fun equals(other: Any?): Boolean = other === this
}

private class ShareHitTestNode : Modifier.Node(), PointerInputModifierNode {
    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) {}
    override fun onCancelPointerInput() {}
    override fun sharePointerInputWithSiblings(): Boolean = true
}
