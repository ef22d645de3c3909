package dev.obriria.window.tao

import dev.obriria.window.tao.ffi.NativeTaoMacOsDecoBridge

/**
 * The application's Dock icon on macOS: hidden while a visible window asks for it (`hiddenFromDock`),
 * shown again once the last such window is hidden.
 */
internal object TaoDockPolicy {
    private var hidingWindows = 0

    fun onWindowShown() {
        // Only the first window that asks hides the icon; later ones just raise the count.
        if (hidingWindows++ == 0) setHidden(true)
    }

    fun onWindowHidden() {
        // The guard keeps an unmatched hide from driving the count below zero, and only the last
        // hide shows the icon again.
        if (hidingWindows > 0 && --hidingWindows == 0) setHidden(false)
    }

    private fun setHidden(hidden: Boolean) {
        if (NativeTaoMacOsDecoBridge.isLoaded()) NativeTaoMacOsDecoBridge.nativeSetDockIconHidden(hidden)
    }
}
