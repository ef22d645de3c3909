// Stand-in for the macOS popup-panel bridge of the native toolkit library. That library is not
// loaded here, so no panel is ever made; the members are plain no-ops.
package dev.obriria.window.tao.ffi

object PopupNativeBridge {
    interface EventCallback {
        fun onPointerEvent(type: Int, x: Float, y: Float, button: Int, modifiers: Int)
        fun onScroll(x: Float, y: Float, dx: Float, dy: Float, precise: Boolean, gesturePhase: Int)
        fun onKeyEvent(type: Int, vkCode: Int, codePoint: Int, modifiers: Int)
    }

    interface OutsideClickListener {
        fun onOutsideClick(type: Int, button: Int)
    }

    fun isLoaded(): Boolean = false
    fun nativeCreatePanel(parentNsView: Long, x: Int, y: Int, widthPx: Int, heightPx: Int): Long = 0L
    fun nativeContentNsView(panel: Long): Long = 0L
    fun nativeRelease(panel: Long) {}
    fun nativeSetEventCallback(panel: Long, callback: EventCallback?) {}
    fun nativeSetFocusable(panel: Long, focusable: Boolean) {}
    fun nativeSetFrameInWindow(panel: Long, x: Int, y: Int, widthPx: Int, heightPx: Int) {}
    fun nativeSetInteractiveRegions(panel: Long, rects: FloatArray, count: Int) {}
    fun nativeSetRegionHitTestEnabled(panel: Long, enabled: Boolean) {}
    fun nativeInstallOutsideClickMonitor(panel: Long, listener: OutsideClickListener) {}
    fun nativeUninstallOutsideClickMonitor(panel: Long) {}
}
