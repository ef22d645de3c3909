package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult

class HiddenDockDisposeEffect(
    private val visible: Boolean,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition.
     */
    override fun dispose() {
        // Only a window that was visible reports its hiding to the dock policy.
        if (!visible) return
        TaoDockPolicy.onWindowHidden()
    }
}
