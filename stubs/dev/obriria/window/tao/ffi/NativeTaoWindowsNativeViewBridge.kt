// Stand-in for the Windows native-child-view bridge of the native toolkit library. That library
// is not loaded here, so isLoaded() is false; the members are plain no-ops.
package dev.obriria.window.tao.ffi

object NativeTaoWindowsNativeViewBridge {
    fun isLoaded(): Boolean = false
    fun nativeAttach(parentHwnd: Long, childHandle: Long) {}
    fun nativeDetach(childHandle: Long) {}
    fun nativeSetFrame(parentHwnd: Long, childHandle: Long, xPx: Int, yPx: Int, widthPx: Int, heightPx: Int) {}
    fun nativeSetCornerRadius(parentHwnd: Long, childHandle: Long, radiusPx: Float) {}
    fun nativeDispatchPointer(parentHwnd: Long, childHandle: Long, type: Int, xPx: Float, yPx: Float, button: Int, pressed: Boolean) {}
    fun nativeDispatchScroll(parentHwnd: Long, childHandle: Long, xPx: Float, yPx: Float, dx: Float, dy: Float) {}
    fun nativeSetBlendRegions(parentHwnd: Long, rects: IntArray) {}
}
