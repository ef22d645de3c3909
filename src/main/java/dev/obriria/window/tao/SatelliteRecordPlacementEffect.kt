/*
 * Disposal result that passes its entry to the workspace's recordFloatingPlacement when the effect
 * leaves composition.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult

internal class SatelliteRecordPlacementEffect(
    private val workspace: SatelliteWorkspace,
    private val entry: SatelliteEntry,
) : DisposableEffectResult {
    override fun dispose() {
        workspace.recordFloatingPlacement(entry)
    }
}
