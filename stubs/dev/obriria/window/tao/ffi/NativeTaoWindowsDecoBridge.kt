// Stand-in for the Windows window-decoration bridge of the native toolkit library. That library
// is not loaded here, so isLoaded() is false and the project skips it; the rest are plain.
package dev.obriria.window.tao.ffi

import java.awt.datatransfer.Transferable

object NativeTaoWindowsDecoBridge {
    fun isLoaded(): Boolean = false
    fun nativeSetOwner(childHwnd: Long, ownerHwnd: Long) {}
    fun nativeGetWindowRect(hwnd: Long): IntArray? = null
    fun nativeGetPrimaryMonitorScaleMilli(): Int = 1000
    fun nativeSetTitleBarHeight(hwnd: Long, heightPx: Int) {}
    fun nativeSetAppearance(hwnd: Long, argb: Int, dark: Boolean) {}
    fun nativeDoDragDrop(hwnd: Long, transferable: Transferable, allowedEffects: Int): Int = 0
}
