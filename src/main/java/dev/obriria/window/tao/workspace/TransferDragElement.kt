/*
 * Builds and refreshes a TransferDragNode from a window, grab coordinates, a drag factory, an
 * accent colour, a text measurer and a gesture strategy. create makes the node once, and update
 * copies every field onto the node that already exists.
 */
package dev.obriria.window.tao.workspace

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.text.TextMeasurer
import dev.obriria.window.tao.TaoWindow

internal data class TransferDragElement(
    val key: Any?,
    val window: TaoWindow,
    val grab: GrabCoordinates,
    val begin: () -> TransferDrag,
    val accent: Color,
    val measurer: TextMeasurer,
    val gesture: TransferDragGesture,
) : ModifierNodeElement<TransferDragNode>() {
    override fun create(): TransferDragNode = TransferDragNode(window, grab, begin, accent, measurer, gesture)
    /**
     * All six node fields are reassigned, so the node always holds the latest lambdas and
     * strategy.
     */
    override fun update(node: TransferDragNode) {
        node.window = window
        node.grab = grab
        node.begin = begin
        node.accent = accent
        node.measurer = measurer
        node.gesture = gesture
    }
    override fun InspectorInfo.inspectableProperties() {
        name = "transferDragHandle"
        // key never reaches the node; it only takes part in data-class equality and inspection.
        properties["key"] = key
    }
}
