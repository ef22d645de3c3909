package dev.obriria.window.tao.scene

import androidx.compose.ui.unit.IntSize

import java.util.concurrent.ConcurrentHashMap

/**
 * Per-window record of the dimensions last presented to the compositor, in pixels.
 */
object TaoPresentDiagnostics {
    /**
     * Keyed by window handle; entries are overwritten, never removed.
     */
    private val last = ConcurrentHashMap<Long, IntSize>()

    /** Record the dimensions just presented to the compositor for [windowHandle]. */
    fun record(windowHandle: Long, sizePx: IntSize) {
        // Replaces any earlier size; concurrent callers see one whole IntSize, never a partial
        // one.
        last[windowHandle] = sizePx
    }

    /** Dimensions last presented for [windowHandle], or null if not yet presented. */
    fun lastPresentedPx(windowHandle: Long): IntSize? = last[windowHandle]
}
