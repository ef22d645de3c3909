package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

/**
 * The window-local geometry of a transfer ghost: its size, where it presses on the
 * shared composition, and its source-buffer -> shared device-pixel scale. A pure
 * value type (no native capture handle).
 */
class TransferGhost private constructor(
    /** The ghost's size, in the shared composition's device pixels. */
    val sizePx: Size,
    /**
     * The source rect's top-left, in source-window device pixels; subtracted from the
     * grab offset to get the in-ghost hotspot.
     */
    val sourceTopLeftPx: Offset,
    /** Source-buffer px -> shared-composition px for the ghost hotspot. */
    val scale: Float,
) {
    /**
     * The press point within the ghost, in the shared composition's device pixels.
     * [grabInWindowPx] is in device pixels; null = horizontally centred, 12 px from
     * the top. The result is clamped inside the ghost.
     */
    fun hotspotPx(grabInWindowPx: Offset?): Offset {
        // The grab point is shifted into ghost-local source pixels, then scaled; e.g. grab (150,
        // 40), top-left (100, 20), scale 2 gives (100, 40). The null default is already in shared
        // pixels, so it is not scaled.
        val raw = grabInWindowPx?.let { (it - sourceTopLeftPx) * scale }
            ?: Offset(sizePx.width / 2f, 12f)
        // Clamping keeps the hotspot on the ghost even when the grab lies outside the window or
        // past its edge.
        return Offset(
            x = raw.x.coerceIn(0f, sizePx.width),
            y = raw.y.coerceIn(0f, sizePx.height),
        )
    }

    internal companion object {
        /** The ghost of [sourceRectPx] (source-window px) drawn at [sizePx]. */
        fun of(sourceRectPx: Rect, sizePx: Size): TransferGhost = TransferGhost(
            sizePx,
            sourceRectPx.topLeft,
            if (sourceRectPx.width > 0f) sizePx.width / sourceRectPx.width else 1f,
        )
    }
}
