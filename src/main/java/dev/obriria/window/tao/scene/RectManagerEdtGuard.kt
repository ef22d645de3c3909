package dev.obriria.window.tao.scene

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Compose's default debounce of layout-rect callbacks (`onLayoutRectChanged`).
private const val RECT_CALLBACK_DEBOUNCE_MILLIS = 64L

/**
 * Compose dispatches the layout-rect callbacks that it holds back from AWT's event thread once
 * their delay has passed, while the scene lives on the toolkit's thread. After each frame the guard
 * asks for one more frame by then, so that a frame on the toolkit's thread dispatches them.
 */
internal class RectManagerEdtGuard(private val scope: CoroutineScope, private val frameRequest: () -> Unit) {
    private var wakeup: Job? = null
    private var guardFrame = false

    /**
     * Marks the coming frame as the guard's own, so afterFrame does not start another wait.
     */
    fun requestFrame() {
        guardFrame = true
        frameRequest()
    }

    /** Called after each frame; the frame that the guard asked for asks for no other. */
    fun afterFrame() {
        // A newer frame drops the pending wakeup and restarts the delay from now.
        wakeup?.cancel()
        // Without this check each guard frame would schedule the next one, and frames would never
        // stop.
        if (guardFrame) {
            guardFrame = false
            return
        }
        wakeup = scope.launch { afterFrameDelay(RECT_CALLBACK_DEBOUNCE_MILLIS) }
    }
}
