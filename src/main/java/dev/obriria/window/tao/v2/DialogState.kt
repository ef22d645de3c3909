package dev.obriria.window.tao.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.channels.Channel

/**
 * The state of a v2 dialog. Its size, position and screen follow the dialog; bounds and screen
 * changes are asked for with the request functions and applied in the order they were made.
 */
@Stable
class DialogState internal constructor(size: DpSize) {
    /** Unspecified until the dialog has been measured, when it opened without a size. */
    var size: DpSize by mutableStateOf(size)
        /**
         * Only the library writes these, as the dialog changes.
         */
        internal set
    /** Unspecified until the dialog has a known position. */
    var position: DpOffset by mutableStateOf(DpOffset.Unspecified)
        internal set
    /** The id of the [Screen] the dialog is on; null until it is known. */
    var screenIdOrNull: String? by mutableStateOf(null)
        internal set

    /**
     * The channels are unbounded, so trySend does not fail for lack of room, and requests wait in
     * order until they are read.
     */
    internal val boundsRequests = Channel<WindowBoundsProvider>(Channel.UNLIMITED)
    internal val screenRequests = Channel<WindowScreenProvider>(Channel.UNLIMITED)

    /** Moves and resizes the dialog; the size is kept within the dialog's min and max size. */
    fun requestBounds(bounds: WindowBoundsProvider) {
        // The result of trySend is ignored, so a request that cannot be queued is dropped without
        // notice.
        boundsRequests.trySend(bounds)
    }

    /** Moves the dialog onto another screen, centred there unless it is already on it. */
    fun requestScreen(screen: WindowScreenProvider) {
        // Queued behind earlier screen requests.
        screenRequests.trySend(screen)
    }
}

/** An unspecified [size] is measured when the dialog opens. The dialog opens centred over its parent. */
@Composable
fun rememberDialogState(size: DpSize = DpSize(400.dp, 300.dp)): DialogState = remember { DialogState(size) }
