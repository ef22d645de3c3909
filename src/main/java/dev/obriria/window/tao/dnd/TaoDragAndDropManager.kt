package dev.obriria.window.tao.dnd

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.PlatformDragAndDropManager
import androidx.compose.ui.platform.PlatformDragAndDropSource
import androidx.compose.ui.unit.IntSize
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.workspace.clientOriginPx

/**
 * Pointer type code of a release, as in handlePointer's event types.
 */
private const val POINTER_RELEASE = 2

/**
 * The drag and drop of one window's scene. A transfer started in any window is the application's
 * one session: it follows the source window's pointer in screen px and goes, as entered, moved,
 * exited and drop, to the scene of the window under it; the release ends it.
 */
internal class TaoDragAndDropManager(private val window: TaoWindow) : PlatformDragAndDropManager {
    /** Hands a transfer to the system's drag and drop, for a pointer that leaves every window. */
    fun interface OutboundLauncher {
        fun launch(request: OutboundRequest, onAction: (DragAndDropTransferAction?) -> Unit): Boolean
    }

    /** A transfer for the system's drag and drop. */
    class OutboundRequest(val transferData: DragAndDropTransferData)

    /** Set by hosts whose system drag and drop can take a transfer out of the application. */
    var outboundLauncher: OutboundLauncher? = null

    /** One transfer carried across the application's windows. */
    class Session(
        val source: TaoWindow,
        val transferData: DragAndDropTransferData,
        val decorationSize: Size,
        val drawDragDecoration: DrawScope.() -> Unit,
        pointerScreenPx: Offset,
    ) {
        var pointerScreenPx: Offset by mutableStateOf(pointerScreenPx)
            internal set

        /** The window that shows the ghost under the pointer; it never takes the drop. */
        var ghostWindow: TaoWindow? = null
        internal var over: TaoWindow? = null
        internal var accepted = false
    }

    private var lastPointerPx = Offset.Zero

    /**
     * Transfers start only through requestDragAndDropTransfer.
     */
    override val isRequestDragAndDropTransferRequired: Boolean get() = true

    override fun requestDragAndDropTransfer(source: PlatformDragAndDropSource, offset: Offset) {
        var started = false
        val scope = object : PlatformDragAndDropSource.StartTransferScope {
            override fun startDragAndDropTransfer(
                transferData: DragAndDropTransferData,
                decorationSize: Size,
                drawDragDecoration: DrawScope.() -> Unit,
            ): Boolean {
                // Starts from the pointer seen in the last handlePointer. A window whose bounds
                // are gone starts no transfer.
                val pointer = screenPx(window, lastPointerPx) ?: return false
                // Any earlier transfer ends with no action first, so only one session is ever
                // live.
                active?.let { finish(it, null) }
                val session = Session(window, transferData, decorationSize, drawDragDecoration, pointer)
                active = session
                started = true
                // The window under the pointer gets its entered events right away, before any
                // further pointer event.
                move(session, pointer)
                return true
            }
        }
        with(source) { scope.startDragAndDropTransfer(offset) { started } }
    }

    /**
     * Offered each pointer event of the window first ([type] 1 press, 2 release, else move; px in
     * the window). While the window's transfer runs it takes the event; the release ends the
     * transfer and still goes on to the scene, which ends its gesture.
     */
    fun handlePointer(type: Int, xPx: Float, yPx: Float): Boolean {
        lastPointerPx = Offset(xPx, yPx)
        // Only the source window's manager drives the session; events in other windows pass on to
        // their scenes.
        val session = active?.takeIf { it.source === window } ?: return false
        // Once the window's bounds are gone, moves are still taken, but a release goes on to the
        // scene.
        val pointer = screenPx(window, lastPointerPx) ?: return type != POINTER_RELEASE
        move(session, pointer)
        if (type != POINTER_RELEASE) {
            // Over no window, the transfer is offered to the system launcher when one is set. Its
            // callback finishes the session with the system's action.
            if (session.over == null) {
                outboundLauncher?.launch(OutboundRequest(session.transferData)) {
                    finish(session, it)
                }
            }
            // Moves are taken, so the scene does not see them.
            return true
        }
        val over = session.over
        val root = over?.scene?.rootDragAndDropNode
        var dropped = false
        // Drops only onto a root that accepted the transfer when the pointer entered its window.
        if (session.accepted && root != null) {
            val event = event(over, pointer)
            dropped = root.onDrop(event)
            root.onEnded(event)
        }
        // Cleared before finish, so its exit sends no second onExited and onEnded after the drop.
        session.over = null
        finish(session, if (dropped) DragAndDropTransferAction.Move else null)
        // False, so the release still reaches the scene.
        return false
    }

    private fun move(session: Session, pointer: Offset) {
        session.pointerScreenPx = pointer
        val target = windowAt(session, pointer)
        val root = target?.scene?.rootDragAndDropNode
        // On a change of window the old one gets its exit first. The new root gets onStarted and
        // onEntered only if it accepts.
        if (target !== session.over) {
            exit(session)
            session.over = target
            if (root != null) {
                val event = event(target, pointer)
                session.accepted = root.acceptDragAndDropTransfer(event)
                if (session.accepted) {
                    root.onStarted(event)
                    root.onEntered(event)
                }
            }
        } else if (session.accepted && root != null) {
            // Over the same window, moves reach only a root that accepted.
            root.onMoved(event(target, pointer))
        }
    }

    private fun exit(session: Session) {
        val over = session.over ?: return
        val root = over.scene?.rootDragAndDropNode
        if (session.accepted && root != null) {
            val event = event(over, session.pointerScreenPx)
            root.onExited(event)
            root.onEnded(event)
        }
        // Both are reset even when no exit events were sent, e.g. when the root had gone.
        session.over = null
        session.accepted = false
    }

    // The transfer's own completion runs while the session is still the active one, so it can
    // read where the pointer was released.
    private fun finish(session: Session, action: DragAndDropTransferAction?) {
        // A session that is no longer active is not finished twice.
        if (active !== session) return
        exit(session)
        session.transferData.onTransferCompleted?.invoke(action)
        // Completion may start a new transfer. active is cleared only if it still holds this
        // session.
        if (active === session) active = null
    }

    internal companion object {
        /** The application's one live transfer. */
        var active: Session? by mutableStateOf(null)
            private set

        // The newest shown window whose outer bounds hold the pointer; the ghost is left out.
        private fun windowAt(session: Session, pointer: Offset): TaoWindow? = TaoWindow.open.lastOrNull { w ->
            val b = w.outerBoundsPx()
            // Skips the ghost, windows without bounds or scene, and minimized or hidden ones.
            // Right and bottom edges are exclusive.
            w !== session.ghostWindow && b != null && w.scene != null && !w.isMinimized &&
                NativeTaoBridge.nativeIsVisible(w.handle) &&
                pointer.x >= b[0] && pointer.y >= b[1] && pointer.x < b[0] + b[2] && pointer.y < b[1] + b[3]
        }

        private fun clientOrigin(w: TaoWindow): Offset? {
            val b = w.outerBoundsPx() ?: return null
            // Without a scene the outer size stands in for the content size.
            return clientOriginPx(b, w.scene?.size ?: IntSize(b[2].toInt(), b[3].toInt()))
        }

        private fun screenPx(w: TaoWindow, inWindowPx: Offset): Offset? = clientOrigin(w)?.plus(inWindowPx)

        // The event carries its position in the window's px as its native event.
        private fun event(w: TaoWindow, pointer: Offset): DragAndDropEvent =
            (pointer - (clientOrigin(w) ?: Offset.Zero)).let { DragAndDropEvent(DragAndDropTransferAction.Move, it, it) }
    }
}
