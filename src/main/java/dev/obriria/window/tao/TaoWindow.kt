package dev.obriria.window.tao

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.unit.IntRect
import dev.obriria.core.runtime.Platform
import dev.obriria.window.tao.ffi.NativeTaoBridge
import kotlin.math.roundToInt

/**
 * One native window of the toolkit, reached by its [handle]. Sizes given in dp are converted with
 * the window's current [scaleFactor].
 */
class TaoWindow internal constructor(val handle: Long) {
    /** The platform's own handle: the HWND on Windows, the NSView on macOS, the toolkit handle elsewhere. */
    val nativeHandle: Long
        get() = when (Platform.current) {
            // Each platform call yields its own native handle for the toolkit window.
            Platform.Windows -> NativeTaoBridge.nativeHwndHandle(handle)
            Platform.MacOS -> NativeTaoBridge.nativeNsViewHandle(handle)
            else -> handle
        }

    /** Display scale of the monitor the window is on, 1.0 for 100 %. */
    val scaleFactor: Float
        get() = NativeTaoBridge.nativeScaleFactor(handle).coerceAtLeast(1) / 1000f

    var isFullscreen: Boolean
        get() = NativeTaoBridge.nativeIsFullscreen(handle)
        set(value) = NativeTaoBridge.nativeSetFullscreen(handle, value)

    var isMaximized: Boolean
        get() = NativeTaoBridge.nativeIsMaximized(handle)
        set(value) = NativeTaoBridge.nativeSetMaximized(handle, value)

    var isMinimized: Boolean
        get() = NativeTaoBridge.nativeIsMinimized(handle)
        set(value) = NativeTaoBridge.nativeSetMinimized(handle, value)

    /**
     * These read flags, which is snapshot state, so composables using them follow changes made
     * through the flags setter.
     */
    val isResizable: Boolean
        get() = flags and NativeTaoBridge.FLAG_RESIZABLE != 0

    val isMinimizable: Boolean
        get() = flags and NativeTaoBridge.FLAG_MINIMIZABLE != 0

    val isMaximizable: Boolean
        get() = flags and NativeTaoBridge.FLAG_MAXIMIZABLE != 0

    /** False where the compositor places windows itself and a requested position is ignored. */
    val canPlaceOnScreen: Boolean
        get() = NativeTaoBridge.nativeCanPlaceOnScreen(handle)

    /**
     * Read once at construction. Later it changes only through the flags setter, not from the
     * native side.
     */
    private val flagsState = mutableStateOf(NativeTaoBridge.nativeFlags(handle))

    /** The native window's flags; read as snapshot state, so the title bar follows them. */
    internal var flags: Int
        get() = flagsState.value
        set(value) {
            // Updating the state and the native window together keeps both the same as long as all
            // changes go through this setter.
            flagsState.value = value
            NativeTaoBridge.nativeSetFlags(handle, value)
        }

    /** Outer bounds as `[x, y, width, height]` in screen px, or null once the window is gone. */
    fun outerBoundsPx(): LongArray? = NativeTaoBridge.nativeOuterBounds(handle)

    /**
     * Screen px, unlike the dp sizes below. It has no effect where canPlaceOnScreen is false.
     */
    fun setOuterPositionPx(x: Int, y: Int) = NativeTaoBridge.nativeSetOuterPosition(handle, x, y)

    /** Minimum size in dp; null on either side clears it. */
    fun setMinimumSize(width: Double?, height: Double?) =
        NativeTaoBridge.nativeSetMinSize(handle, px(width), px(height))

    /** Maximum size in dp; null on either side clears it. */
    fun setMaximumSize(width: Double?, height: Double?) =
        NativeTaoBridge.nativeSetMaxSize(handle, px(width), px(height))

    /**
     * A null side becomes 0, which clears it. E.g. 300 dp at scale 1.5 gives 450 px.
     */
    private fun px(dp: Double?): Int = if (dp == null) 0 else (dp * scaleFactor).roundToInt()

    /** Closes the native window. */
    fun requestClose() = NativeTaoBridge.nativeDestroyWindow(handle)

    private var redrawLatched = false

    /** Asks for one redraw; further requests are folded into it until [resetRedrawLatch]. */
    internal fun requestRedraw() {
        // While latched no native call is made, so the host must call resetRedrawLatch after its
        // frame or no later redraw is requested.
        if (redrawLatched) return
        redrawLatched = true
        NativeTaoBridge.nativeRequestRedraw(handle)
    }

    /** Lets the next [requestRedraw] through. */
    fun resetRedrawLatch() {
        // Clears the latch without requesting anything; the next requestRedraw does that.
        redrawLatched = false
    }

    /** Runs the window's onCloseRequest, as the system's close button does. */
    internal var closeRequestHandler: () -> Unit = {}

    /** The scene that hosts this window's content, set by its scene host. */
    internal var scene: ComposeScene? = null

    /** Captures the window's content (all of it for null), where its scene host can. */
    internal var contentSnapshot: ((IntRect?) -> ImageBitmap?)? = null

    /**
     * Kept oldest first, so drag and drop takes the last match as the topmost window.
     */
    internal companion object {
        /** The application's live windows, oldest first. */
        val open: MutableList<TaoWindow> = mutableListOf()
    }
}
