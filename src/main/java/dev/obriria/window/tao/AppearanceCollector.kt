package dev.obriria.window.tao

import dev.obriria.window.tao.ffi.NativeTaoWindowsDecoBridge
import kotlinx.coroutines.flow.FlowCollector

/** Gives each clear colour and chrome-dark flag to the Windows window: its background and caption. */
internal class AppearanceCollector(private val window: TaoWindow) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val hwnd = window.nativeHandle
        // With no handle or no loaded bridge, the value is dropped; this collector keeps nothing
        // for a later try.
        if (hwnd != 0L && NativeTaoWindowsDecoBridge.isLoaded()) NativeTaoWindowsDecoBridge.nativeSetAppearance(hwnd, value.first, value.second)
    }
}
