/*
 * Tests transfer drags between two decorated windows on the in-memory native bridge, driving the
 * pointer by hand. A transferDragHandle in the source window starts a TransferDrag,
 * TaoDragAndDropManager carries it, and a dragAndDropTarget filling the other window receives the
 * drop. log records the drag's begin, end and cancel calls and the custom gesture's end. drops
 * records each drop position in the target window's px.
 */
package dev.obriria.window.tao.workspace

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.obriria.window.tao.DecoratedWindow
import dev.obriria.window.tao.awaitUntil
import dev.obriria.window.tao.dnd.TaoDragAndDropManager
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.scene.TaoPresentDiagnostics
import dev.obriria.window.tao.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TransferDragTest {
    private val log = mutableListOf<String>()
    private val drops = mutableListOf<Offset>()

    /**
     * The tests expect end after a drop on a target and cancel after a release over nothing. Only
     * one of the two is ever logged.
     */
    private val drag = object : TransferDrag {
        override val title = "chip"
        // The 100 x 50 px top-left of the source window, drawn twice as large.
        override val ghostSource = TransferGhostSource.Region(IntRect(0, 0, 100, 50))
        override val ghostSizePx = Size(200f, 100f)
        override fun end() { log += "end" }
        override fun cancel() { log += "cancel" }
    }

    private val target = object : DragAndDropTarget {
        // MutableList.add returns true, so every drop is reported as accepted.
        override fun onDrop(event: DragAndDropEvent): Boolean = drops.add(event.positionInWindowPx())
    }

    // A handle at the top-left of a window at screen (100, 100) and a drop target filling a
    // window at (600, 100); [script] drives the pointer in the first window's px.
    private fun twoWindows(gesture: TransferDragGesture, script: suspend (Long) -> Unit) {
        val targetState = WindowState(position = WindowPosition(600.dp, 100.dp), size = DpSize(400.dp, 300.dp))
        val sourceState = WindowState(position = WindowPosition(100.dp, 100.dp), size = DpSize(400.dp, 300.dp))
        testApplication {
            DecoratedWindow(onCloseRequest = {}, state = targetState) {
                Box(Modifier.fillMaxSize().dragAndDropTarget(shouldStartDragAndDrop = { true }, target = target))
            }
            DecoratedWindow(onCloseRequest = {}, state = sourceState) {
                val grab = remember { GrabCoordinates() }
                // The factory lambda logs "begin" only when the gesture actually starts a
                // transfer. aGestureThatNeverHandsOnStartsNoTransfer relies on this.
                Box(Modifier.size(100.dp).transferDragHandle(null, window, grab, { log += "begin"; drag }, Color.Blue, rememberTextMeasurer(), gesture))
                LaunchedEffect(Unit) {
                    // Pointer input is sent only after the source window has presented a frame, so
                    // the handle is laid out where the script's coordinates expect it.
                    awaitUntil("first frame") { TaoPresentDiagnostics.lastPresentedPx(window.handle) != null }
                    script(window.handle)
                    exitApplication()
                }
            }
        }
    }

    /**
     * As the mirror maps AWT events, type 1 is a press, 2 a release and 3 a move, and button 1 is
     * the primary button. Every event except the press carries 256, the button-1-held modifier
     * bit.
     */
    private fun pointer(handle: Long, type: Int, x: Float, y: Float) =
        NativeTaoBridge.sendPointer(handle, type, x, y, 1, if (type == 1) 0 else 256)

    @Test
    fun aTransferReachesTheDropTargetInTheOtherWindowWithTheHotspotAtTheGrab() = twoWindows(TransferDragGesture.Immediate) { handle ->
        pointer(handle, 1, 20f, 20f)
        // With the Immediate gesture, this first move after the press is enough to start the
        // transfer.
        pointer(handle, 3, 30f, 30f)
        awaitUntil("transfer") { TaoDragAndDropManager.active != null }
        // The grab at (20, 20) is inside the 100 x 50 region, which is drawn at twice its size, so
        // the ghost's hotspot is (40, 40).
        assertEquals(Offset(40f, 40f), TaoDragAndDropManager.active!!.transferData.dragDecorationOffset)
        pointer(handle, 3, 550f, 60f)
        pointer(handle, 2, 550f, 60f)
        awaitUntil("drop") { "end" in log }
        assertEquals(listOf(Offset(50f, 60f)), drops)
        assertEquals(listOf("begin", "end"), log)
        assertNull(TaoDragAndDropManager.active)
    }

    @Test
    fun aReleaseOverNoTargetCancels() = twoWindows(TransferDragGesture.Immediate) { handle ->
        pointer(handle, 1, 20f, 20f)
        pointer(handle, 3, 30f, 30f)
        // Source (-50, 500) is screen (50, 600), which is outside the target window's 600..1000 by
        // 100..400, so the release finds no target.
        pointer(handle, 3, -50f, 500f)
        pointer(handle, 2, -50f, 500f)
        awaitUntil("cancel") { "cancel" in log }
        assertEquals(listOf("begin", "cancel"), log)
        assertEquals(emptyList(), drops)
    }

    @Test
    fun aGestureThatNeverHandsOnStartsNoTransfer() {
        // onDrag never returns true, so the handle never calls the drag factory. The log then
        // holds only the gesture's own end, reported as a release.
        val gesture = object : TransferDragGesture {
            override fun onDrag(position: Offset) = false
            override fun onEnd(released: Boolean) { log += "released $released" }
        }
        twoWindows(gesture) { handle ->
            pointer(handle, 1, 20f, 20f)
            pointer(handle, 3, 550f, 60f)
            pointer(handle, 2, 550f, 60f)
            awaitUntil("gesture end") { log.isNotEmpty() }
            assertEquals(listOf("released true"), log)
            assertNull(TaoDragAndDropManager.active)
        }
    }
}
