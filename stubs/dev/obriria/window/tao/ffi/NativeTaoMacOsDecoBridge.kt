// Stand-in for the macOS window-decoration bridge of the native toolkit library. That library is
// not loaded here, so isLoaded() is false and the project skips it.
package dev.obriria.window.tao.ffi

object NativeTaoMacOsDecoBridge {
    fun isLoaded(): Boolean = false
    fun nativeSetOwner(childNsView: Long, parentNsView: Long, autoCenter: Boolean) {}
    fun nativeSetBackgroundColor(nsView: Long, argb: Int) {}
    fun nativeSetDockIconHidden(hidden: Boolean) {}
}
