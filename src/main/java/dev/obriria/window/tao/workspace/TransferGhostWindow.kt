package dev.obriria.window.tao.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import dev.obriria.window.tao.ApplicationScope
import dev.obriria.window.tao.LocalTaoWindow
import dev.obriria.window.tao.dnd.TaoDragAndDropManager

/**
 * While a transfer with a ghost runs, shows the ghost (the transfer's decoration) in a
 * [DragGhostWindow] owned by the source window, with its hotspot under the pointer.
 */
@Composable
internal fun ApplicationScope.TransferGhostWindow() {
    // With no active session, no ghost window exists.
    val session = TaoDragAndDropManager.active ?: return
    val size = session.decorationSize
    // A zero-size decoration means the transfer has no ghost. TransferDragNode passes Size.Zero in
    // that case.
    if (size.width <= 0f || size.height <= 0f) return
    // Keyed so each session gets a fresh ghost window instead of reusing the last one.
    key(session) {
        // The top-left is the pointer minus the decoration offset, so the hotspot stays under the
        // pointer. Example: pointer (500, 300) with offset (20, 10) gives (480, 290).
        DragGhostWindow(
            screenRectPx = Rect(session.pointerScreenPx - session.transferData.dragDecorationOffset, size),
            scaleFactor = session.source.scaleFactor,
            title = "",
            compositionLocalContext = null,
            popupFor = session.source,
        ) {
            val ghost = LocalTaoWindow.current
            // Records the ghost's window on the session after each composition of the ghost
            // content.
            SideEffect { session.ghostWindow = ghost }
            Canvas(Modifier.fillMaxSize()) { session.drawDragDecoration(this) }
        }
    }
}
