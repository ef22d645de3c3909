// Stand-in for the macOS Metal bridge of the native toolkit library. That library is not loaded
// here, so isLoaded() is false and the project skips these calls; the rest are plain no-ops.
package dev.obriria.window.tao.ffi

import dev.obriria.window.tao.render.MetalFrame
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object NativeMetalBridge {
    fun isLoaded(): Boolean = false
    fun nativeAttachOverlay(nsView: Long): Long = 0L
    fun nativeDetach(attachment: Long) {}
    fun nativeDevicePtr(attachment: Long): Long = 0L
    fun nativeQueuePtr(attachment: Long): Long = 0L
    fun nativeResize(attachment: Long, widthPx: Int, heightPx: Int, scale: Float) {}
    fun nativeBeginFrame(attachment: Long): MetalFrame? = null
    fun nativePresent(attachment: Long, drawable: Long) {}
    fun nativePresentWithInterop(attachment: Long, drawable: Long, transaction: () -> Unit) {}
    fun nativeVSyncWait(attachment: Long) {}
    fun nativeApplyLargeCornerRadius(nsView: Long, enabled: Boolean) {}
    fun nativeSetButtonLayoutRtl(nsView: Long, rtl: Boolean) {}
    fun nativeSetNewFullscreenControls(nsView: Long, enabled: Boolean) {}
    fun nativeRemoveMenuBarMonitor(nsView: Long) {}
    fun nativeInstallMenuBarMonitor(nsView: Long) {}
    fun menuBarOffsetFlow(nsView: Long): StateFlow<Int> = MutableStateFlow(0)
    fun removeMenuBarOffsetFlow(nsView: Long) {}
}
