/*
 * Tears down a hosted native view when its Compose effect leaves composition.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult

internal class EmbeddedNativeViewHostDisposeEffect(
    private val host: TaoNativeViewHost,
    private val handle: Long,
    private val regionToken: Any,
    private val view: NucleusPlatformView,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaches the handle and region token from the host first, and only then disposes the
        // view.
        host.detach(handle, regionToken)
        view.dispose()
    }
}
