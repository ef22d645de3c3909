/*
 * Effect cleanup that removes the menu bar offset flow registered for the window's native macOS
 * view.
 */
package dev.obriria.window

import androidx.compose.runtime.DisposableEffectResult
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.NativeTaoBridge

internal class MenuBarOffsetDisposer(private val isMacOS: Boolean, private val taoWindow: TaoWindow) :
    DisposableEffectResult {
    override fun dispose() {
        // Removal is gated by the macOS flag and then by a non-zero view handle, which is looked
        // up at disposal time.
        if (isMacOS) {
            val nsView = NativeTaoBridge.nativeNsViewHandle(taoWindow.handle)
            if (nsView != 0L) {
                NativeMetalBridge.removeMenuBarOffsetFlow(nsView)
            }
        }
    }
}
