package dev.obriria.window.tao

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Where a window embeds native child views (see [EmbeddedNativeView]); px are the window's. Each
 * view is attached once with a region token that names its area until it is detached.
 */
interface TaoNativeViewHost {
    fun attach(childHandle: Long, regionToken: Any)

    /**
     * Takes the same token the view was attached with.
     */
    fun detach(childHandle: Long, regionToken: Any)

    /**
     * Frame in the window's px; the token is the one its view was attached with.
     */
    fun setFrame(handle: Long, xPx: Int, yPx: Int, widthPx: Int, heightPx: Int, regionToken: Any)

    /**
     * Radius in the window's px, like the frame.
     */
    fun setCornerRadius(handle: Long, radiusPx: Float)

    /** Forwards a pointer event over the view ([type] 1 press, 2 release, else move; px in the view). */
    fun dispatchPointerToNative(handle: Long, type: Int, xPx: Float, yPx: Float, button: Int, pressed: Boolean)

    /** Tells the window that the pointer event it is handling went on to a native view. */
    fun noteNativePointerDispatch()

    /**
     * x and y are the pointer position in the view's px; dx and dy are the scroll deltas.
     */
    fun dispatchScrollToNative(handle: Long, xPx: Float, yPx: Float, dx: Float, dy: Float)
}

/** The native-view host of the window that the content is in; null where it embeds none. */
internal val LocalTaoNativeViewHost: ProvidableCompositionLocal<TaoNativeViewHost?> = staticCompositionLocalOf { null }
