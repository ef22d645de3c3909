/*
 * Sends each distinct new value of the host's clear color state to a collector bound to the
 * window.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.snapshotFlow
import dev.obriria.window.tao.scene.TaoComposeSceneHost
import kotlinx.coroutines.CoroutineScope

internal class ClearColorWatcher(
    private val host: TaoComposeSceneHost,
    private val window: TaoWindow,
) {
    suspend fun invoke(scope: CoroutineScope) {
        // collect does not return on its own, so this call suspends until its coroutine is
        // cancelled.
        snapshotFlow { host.clearColorArgbState.value }.collect(ClearColorCollector(window))
    }
}
