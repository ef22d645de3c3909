/*
 * On disposal, clears the window's size policy and then asks the window to close.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult

class WindowDisposeEffect(
    private val window: TaoWindow,
) : DisposableEffectResult {
    override fun dispose() {
        clearSizePolicy(window)
        window.requestClose()
    }
}
