package dev.obriria.window.tao

import dev.obriria.window.tao.ffi.NativeTaoWindowsDecoBridge
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.FlowCollector

/** Gives each title-bar height (dp) to the Windows window as its caption height in px. */
internal class TitleBarHeightCollector(private val window: TaoWindow) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        val hwnd = window.nativeHandle
        // A zero handle or an unloaded bridge drops the value. E.g. 32 dp at scale 1.25 gives 40
        // px.
        if (hwnd != 0L && NativeTaoWindowsDecoBridge.isLoaded()) {
            NativeTaoWindowsDecoBridge.nativeSetTitleBarHeight(hwnd, (value * window.scaleFactor).roundToInt())
        }
    }
}
