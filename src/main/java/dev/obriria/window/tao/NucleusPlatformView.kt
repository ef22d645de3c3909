package dev.obriria.window.tao

/** A native view that a caller hands to [EmbeddedNativeView]: an HWND on Windows. */
interface NucleusPlatformView {
    /**
     * The native handle given to the host for attaching, framing and input.
     */
    val handle: Long

    /** Releases the view once it has left the window. */
    fun dispose()
}
