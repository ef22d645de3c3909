package dev.obriria.window.tao.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.channels.Channel

/**
 * The state of a v2 window. Its size, position, placement, minimized flag and screen follow the
 * window; changes are asked for with the request functions and applied in the order they were made.
 */
@Stable
class WindowState internal constructor(
    size: DpSize,
    position: DpOffset,
    placement: WindowPlacement,
    isMinimized: Boolean,
) {
    /**
     * Follows the window as it is resized, including by the user.
     */
    var size: DpSize by mutableStateOf(size)
        internal set
    /** Unspecified until the window has a known position. */
    var position: DpOffset by mutableStateOf(position)
        internal set
    var placement: WindowPlacement by mutableStateOf(placement)
        internal set
    var isMinimized: Boolean by mutableStateOf(isMinimized)
        internal set
    /** The id of the [Screen] the window is on; null until it is known. */
    var screenIdOrNull: String? by mutableStateOf(null)
        internal set

    /**
     * The channels are unbounded, so trySend does not fail for lack of room, and each kind of
     * request waits in order until it is read.
     */
    internal val boundsRequests = Channel<WindowBoundsProvider>(Channel.UNLIMITED)
    internal val placementRequests = Channel<WindowPlacement>(Channel.UNLIMITED)
    internal val minimizedRequests = Channel<Boolean>(Channel.UNLIMITED)

    /** Moves and resizes the window; a maximized or fullscreen window is restored first. */
    fun requestBounds(bounds: WindowBoundsProvider) {
        // The result of trySend is ignored, so a request that cannot be queued is dropped without
        // notice.
        boundsRequests.trySend(bounds)
    }

    /**
     * Queued behind earlier placement requests and applied in the order they were made.
     */
    fun requestPlacement(placement: WindowPlacement) {
        placementRequests.trySend(placement)
    }

    /**
     * Queued like placement; minimizing and restoring are applied in the order they were asked
     * for.
     */
    fun requestMinimized(minimized: Boolean) {
        minimizedRequests.trySend(minimized)
    }
}

/** An unspecified [position] leaves it to the windowing system. */
@Composable
fun rememberWindowState(
    size: DpSize = DEFAULT_WINDOW_SIZE,
    position: DpOffset = DpOffset.Unspecified,
    placement: WindowPlacement = WindowPlacement.Floating,
    isMinimized: Boolean = false,
): WindowState = remember { WindowState(size, position, placement, isMinimized) }
