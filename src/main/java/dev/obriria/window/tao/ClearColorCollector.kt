package dev.obriria.window.tao

import dev.obriria.window.tao.ffi.NativeTaoMacOsDecoBridge
import kotlinx.coroutines.flow.FlowCollector

/** Gives each clear colour to the macOS window as its background, seen where no frame covers it yet. */
internal class ClearColorCollector(private val window: TaoWindow) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val nsView = window.nativeHandle
        // With no view or no loaded bridge, the colour is dropped and is not kept for a later
        // emission.
        if (nsView != 0L && NativeTaoMacOsDecoBridge.isLoaded()) NativeTaoMacOsDecoBridge.nativeSetBackgroundColor(nsView, value)
    }
}
