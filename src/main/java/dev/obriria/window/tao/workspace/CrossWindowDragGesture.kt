package dev.obriria.window.tao.workspace

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import dev.obriria.window.tao.TaoWindow

/** What a gesture reads from its handle's layout at the press. */
internal class ScreenGestureSettings(val handleSizePx: IntSize)

/** The settings of a gesture on the handle at [coordinates]; null while it is not attached. */
internal fun captureScreenGestureSettings(coordinates: LayoutCoordinates): ScreenGestureSettings? =
    if (coordinates.isAttached) ScreenGestureSettings(coordinates.size) else null

/**
 * One press, drag and release on a handle in [window], in screen px: past the touch slop it asks
 * [beginProvider] for a drag from the press point, feeds it the pointer and ends it at the
 * release. A lost pointer or a cancelled gesture cancels the drag.
 */
internal class CrossWindowDragGesture(
    private val window: TaoWindow,
    private val localToScreen: (Offset) -> Offset?,
    private val beginProvider: (Offset) -> ScreenDrag?,
    private val settings: ScreenGestureSettings?,
) {
    /**
     * Returns without starting a drag when the handle is detached or the window has no screen
     * placement, so the press is only awaited and then dropped.
     */
    suspend fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown()
        // Where the window cannot be placed on screen, its screen positions mean nothing.
        if (settings == null || !window.canPlaceOnScreen) return
        // The press in screen px. Every later pointer position is measured against it. If the
        // press cannot be mapped, the gesture ends here.
        val start = localToScreen(down.position) ?: return
        // A handle thinner than twice the slop still starts a drag while the pointer is on it.
        val slop = minOf(viewConfiguration.touchSlop, settings.handleSizePx.height / 2f)
        // Null until the slop is passed. Whatever is still set when the loop exits is cancelled in
        // the finally block.
        var drag: ScreenDrag? = null
        try {
            while (true) {
                // Only the pointer that pressed is followed. If it drops out of the event, the
                // method returns and the finally block cancels any drag.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return
                val pointer = localToScreen(change.position)
                if (!change.pressed) {
                    // A release with no screen point does not end the drag. The drag stays set, so
                    // the finally block cancels it.
                    if (pointer != null) {
                        drag?.end(pointer)
                        // Cleared so the finally block does not cancel a drag that has already
                        // ended.
                        drag = null
                    }
                    return
                }
                // A move with no screen point is skipped, and the drag keeps its last position.
                if (pointer == null) continue
                val live = drag
                    ?: if ((pointer - start).getDistance() < slop) continue else beginProvider(start) ?: return
                drag = live
                // Moves are consumed only once a drag runs, so moves within the slop still reach
                // other handlers.
                change.consume()
                live.update(pointer)
            }
        } finally {
            // Also reached when the coroutine is cancelled, so a drag never outlives its gesture.
            drag?.cancel()
        }
    }
}
