/*
 * Disposal result that passes its satellite entry to the workspace's unregister when the effect
 * leaves composition.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult

internal class SatelliteUnregisterEffect(
    private val workspace: SatelliteWorkspace,
    private val entry: SatelliteEntry,
) : DisposableEffectResult {
    override fun dispose() {
        workspace.unregister(entry)
    }
}
