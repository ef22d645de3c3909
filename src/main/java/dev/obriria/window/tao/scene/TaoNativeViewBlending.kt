package dev.obriria.window.tao.scene

import dev.obriria.window.tao.ffi.NativeTaoWindowsNativeViewBridge

/**
 * The regions of a Windows window where its native child views show through the Compose frame,
 * blended out of it while any view holds the blending ([retain]).
 */
internal class TaoNativeViewBlending(private val parentHandle: Long) {
    private var holders = 0
    private val rects = LinkedHashMap<Any, IntArray>()

    val isActive: Boolean get() = holders > 0

    fun retain() {
        holders++
        push()
    }

    fun release() {
        // Extra releases are ignored, so the count never drops below zero.
        if (holders > 0) holders--
        push()
    }

    fun setRect(token: Any, xPx: Int, yPx: Int, widthPx: Int, heightPx: Int) {
        // A token's new rect replaces its earlier one and keeps that region's place in the order.
        rects[token] = intArrayOf(xPx, yPx, widthPx, heightPx)
        push()
    }

    fun removeRect(token: Any) {
        if (rects.remove(token) != null) push()
    }

    // [x, y, width, height] per region, none while nothing holds the blending.
    private fun push() {
        // Without a window handle or the loaded bridge nothing is sent, but the state is still
        // kept for the next push.
        if (parentHandle == 0L || !NativeTaoWindowsNativeViewBridge.isLoaded()) return
        // Four ints per region, so two rects send eight values.
        val regions = if (isActive) rects.values.flatMap { it.asList() }.toIntArray() else IntArray(0)
        NativeTaoWindowsNativeViewBridge.nativeSetBlendRegions(parentHandle, regions)
    }
}
