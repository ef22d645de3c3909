/*
 * Effect cleanup that removes the macOS menu bar monitor from the window's native view, which is
 * looked up from the window handle when disposal runs.
 */
package dev.obriria.window

import androidx.compose.runtime.DisposableEffectResult
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.NativeTaoBridge

internal class MenuBarMonitorDisposer(private val isMacOS: Boolean, private val taoWindow: TaoWindow) :
    DisposableEffectResult {
    override fun dispose() {
        // Skipped off macOS or when the Metal bridge is not loaded; a zero view handle also skips
        // removal.
        if (isMacOS && NativeMetalBridge.isLoaded()) {
            val nsView = NativeTaoBridge.nativeNsViewHandle(taoWindow.handle)
            if (nsView != 0L) {
                NativeMetalBridge.nativeRemoveMenuBarMonitor(nsView)
            }
        }
    }
}
