/*
 * Effect cleanup that switches the new fullscreen controls off again on macOS, looking up the
 * window's native view from its handle when disposal runs.
 */
package dev.obriria.window

import androidx.compose.runtime.DisposableEffectResult
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.NativeTaoBridge

internal class FullscreenControlsDisposer(
    private val isMacOS: Boolean,
    private val newFullscreenControls: Boolean,
    private val taoWindow: TaoWindow,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing unless on macOS, the feature was enabled and the Metal bridge is loaded.
        if (isMacOS && newFullscreenControls && NativeMetalBridge.isLoaded()) {
            val nsView = NativeTaoBridge.nativeNsViewHandle(taoWindow.handle)
            // A zero view handle skips the native call.
            if (nsView != 0L) {
                NativeMetalBridge.nativeSetNewFullscreenControls(nsView, false)
            }
        }
    }
}
