package dev.obriria.window.tao

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// How long to wait for a placement change to land, and for how many frames to hold bounds after it.
private const val FLOATING_TIMEOUT_MS = 1000L
private const val CONFIRM_FRAMES = 5

/** Waits until [window] is neither maximized nor fullscreen, or gives up after a second. */
internal suspend fun awaitFloating(window: TaoWindow) {
    withTimeoutOrNull(FLOATING_TIMEOUT_MS) {
        // Polls about once a frame. On timeout it returns without throwing, whatever the state
        // then is.
        while (window.isMaximized || window.isFullscreen) delay(16)
    }
}

/** Restores [window] to floating and waits for it. */
internal suspend fun restoreAndAwaitFloating(window: TaoWindow) {
    window.isFullscreen = false
    window.isMaximized = false
    // Both requests are made before waiting, so one wait covers both changes.
    awaitFloating(window)
}

/**
 * Holds [bounds] in [state] for a few frames: moves from a placement change still settling can land
 * after the bounds were written and put the restored bounds back into the state.
 */
internal suspend fun confirmBounds(window: TaoWindow, state: androidx.compose.ui.window.WindowState, bounds: ResolvedBounds) {
    repeat(CONFIRM_FRAMES) {
        // Each round waits for one frame, so bounds are written again on five frames.
        withFrameNanos { }
        // A new maximize or fullscreen ends the hold, so its bounds are not overwritten.
        if (window.isMaximized || window.isFullscreen) return
        state.size = bounds.size
        state.position = bounds.position
    }
}
