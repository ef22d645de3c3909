package dev.obriria.window.tao.workspace

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.draganddrop.DragAndDropSourceModifierNode
import androidx.compose.ui.draganddrop.DragAndDropStartTransferScope
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNode
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toRect
import androidx.compose.ui.unit.toSize
import dev.obriria.window.tao.TaoWindow
import java.awt.datatransfer.StringSelection
import kotlin.math.roundToInt

/**
 * Runs [gesture] on each press of its element; once the gesture hands the drag on, it begins a
 * [TransferDrag] and carries it as a drag-and-drop transfer whose decoration is the drag's ghost.
 * A drop ends the drag, anything else cancels it. Its layout is reported to [grab].
 */
internal class TransferDragNode(
    var window: TaoWindow,
    var grab: GrabCoordinates,
    var begin: () -> TransferDrag,
    var accent: Color,
    var measurer: TextMeasurer,
    var gesture: TransferDragGesture,
) : DelegatingNode(), LayoutAwareModifierNode {
    // The begun drag and its grab point in window px, until the transfer takes them.
    private var pending: Pair<TransferDrag, Offset?>? = null

    /**
     * The source calls startTransfer when requestDragAndDropTransfer asks it to.
     */
    private val source = delegate(DragAndDropSourceModifierNode { startTransfer() })

    init {
        // awaitEachGesture runs track once for each press.
        delegate(SuspendingPointerInputModifierNode { awaitEachGesture { track() } })
    }

    override fun onPlaced(coordinates: LayoutCoordinates) {
        // Keeps the grab coordinates current, because handOn maps the press point through them.
        grab.coordinates = coordinates
    }

    private suspend fun AwaitPointerEventScope.track() {
        val down = awaitFirstDown()
        // Read once, so onEnd reaches the same gesture as onStart even if the field is replaced
        // during the press.
        val gesture = gesture
        gesture.onStart(down.position)
        // Tells onEnd whether this was a release, as opposed to a lost pointer or a cancellation.
        var released = false
        var handedOn = false
        try {
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) {
                    released = true
                    break
                }
                // Once handed on, the transfer carries the pointer. Events that do not move are
                // ignored.
                if (handedOn || change.positionChange() == Offset.Zero) continue
                change.consume()
                if (gesture.onDrag(change.position)) {
                    handedOn = true
                    // The grab point is the press position, not where the pointer crossed the
                    // threshold.
                    handOn(down.position)
                }
            }
        } finally {
            gesture.onEnd(released)
        }
    }

    private fun handOn(press: Offset) {
        val drag = begin()
        // Null when the element is not placed or is detached. The ghost's hotspot then has no grab
        // point.
        pending = drag to grab.coordinates?.takeIf { it.isAttached }?.localToWindow(press)
        // Unspecified: the transfer starts from this element wherever the pointer has gone.
        source.requestDragAndDropTransfer(Offset.Unspecified)
        // A transfer that did not start leaves the drag pending: abandon it.
        pending?.let {
            pending = null
            // Example: a transfer the platform refuses never runs startTransfer, so the drag would
            // otherwise stay begun.
            drag.cancel()
        }
    }

    private fun DragAndDropStartTransferScope.startTransfer() {
        // Without a pending drag no transfer starts.
        val (drag, grabInWindowPx) = pending ?: return
        // Cleared at once, which tells handOn the transfer took the drag.
        pending = null
        val region = (drag.ghostSource as? TransferGhostSource.Region)?.rectPx
        // A Region ghost uses its own rect. Any other ghost uses the whole scene from (0,0). With
        // neither, sourceRect is null.
        val sourceRect = region?.toRect() ?: window.scene?.size?.let { Rect(Offset.Zero, it.toSize()) }
        // A None ghost, or one with no source rect, gives no ghost: a zero decoration size and a
        // zero offset.
        val ghost = sourceRect?.takeIf { drag.ghostSource != TransferGhostSource.None }?.let { TransferGhost.of(it, drag.ghostSizePx) }
        val data = DragAndDropTransferData(
            transferable = DragAndDropTransferable(StringSelection(drag.title)),
            supportedActions = listOf(DragAndDropTransferAction.Move),
            dragDecorationOffset = ghost?.hotspotPx(grabInWindowPx) ?: Offset.Zero,
            onTransferCompleted = { action -> if (action != null) drag.end() else drag.cancel() },
        )
        // Captured when the ghost first draws, after this pointer event.
        val capture by lazy { window.contentSnapshot?.invoke(region) }
        // Runs on every ghost draw. The capture is taken only on the first draw.
        val decoration: DrawScope.() -> Unit = {
            val image = capture
            if (image != null) {
                // The capture is scaled to the decoration size, whatever size the region was.
                drawImage(image, dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()))
            } else {
                // Without a capture, the title on an accent pill.
                drawRoundRect(accent, cornerRadius = CornerRadius(size.height / 2))
                // The title is measured on each draw and centred in the pill.
                val text = measurer.measure(drag.title, TextStyle(color = Color.White))
                drawText(text, topLeft = Offset((size.width - text.size.width) / 2, (size.height - text.size.height) / 2))
            }
        }
        // If the transfer did not start, the drag is cancelled here. Otherwise onTransferCompleted
        // ends it or cancels it.
        if (!startDragAndDropTransfer(data, ghost?.sizePx ?: Size.Zero, decoration)) drag.cancel()
    }
}
