/*
 * Releases the wrapped native view by disposing it when its Compose effect leaves composition.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult

internal class EmbeddedNativeViewDisposeEffect(
    private val view: NucleusPlatformView,
) : DisposableEffectResult {
    override fun dispose() {
        view.dispose()
    }
}
