/*
 * Sends each distinct new title bar height from the state to a collector bound to the window.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope

internal class TitleBarHeightWatcher(
    private val titleBarHeightState: MutableState<Float>,
    private val window: TaoWindow,
) {
    suspend fun invoke(scope: CoroutineScope) {
        // collect does not return on its own, so this call suspends until its coroutine is
        // cancelled.
        snapshotFlow { titleBarHeightState.value }.collect(TitleBarHeightCollector(window))
    }
}
