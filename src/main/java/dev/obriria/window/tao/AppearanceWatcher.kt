/*
 * Whenever the host's clear color or the appearance override changes, sends the window's collector
 * the color paired with the resolved dark-chrome flag.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import dev.obriria.window.WindowAppearanceMode
import dev.obriria.window.tao.scene.TaoComposeSceneHostWindows
import kotlinx.coroutines.CoroutineScope

internal class AppearanceWatcher(
    private val host: TaoComposeSceneHostWindows,
    private val appearanceOverride: MutableState<WindowAppearanceMode>,
    private val window: TaoWindow,
) {
    suspend fun invoke(scope: CoroutineScope) {
        snapshotFlow {
            val argb = host.clearColorArgbState.value
            // Both states are read inside the block, so a change to either re-runs it, and an
            // equal consecutive pair is not emitted again.
            argb to resolveChromeDark(appearanceOverride.value, argb)
        }.collect(AppearanceCollector(window))
    }
}
