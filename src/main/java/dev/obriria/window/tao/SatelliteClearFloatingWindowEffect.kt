/*
 * On disposal, empties the shared window slot, but only while it still holds this scope's window,
 * sparing any newer one.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SatelliteClearFloatingWindowEffect(
    private val scope: TaoDecoratedWindowScope,
    private val state: MutableState<TaoWindow?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (state.value === scope.window) {
            state.value = null
        }
    }
}
