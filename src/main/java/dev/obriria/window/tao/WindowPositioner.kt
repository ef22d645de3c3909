package dev.obriria.window.tao

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import dev.obriria.window.ExperimentalNucleusApi

/**
 * Places a window against an anchor rectangle: [anchor] picks the point on the rectangle,
 * [gravity] the direction the window extends from it, [offset] moves it, and
 * [constraintAdjustment] fits it into the screen's work area. By default the window's top-left
 * sits at the anchor's top-right.
 */
@ExperimentalNucleusApi
public data class WindowPositioner(
    val anchor: WindowAnchor = WindowAnchor.TopRight,
    val gravity: WindowAnchor = WindowAnchor.BottomRight,
    val offset: DpOffset = DpOffset.Zero,
    val constraintAdjustment: WindowConstraintAdjustment = WindowConstraintAdjustment.FlipAndSlide,
) {
    /** The window's bounds for [size] against [anchorRect], fitted into [area] when there is one. */
    internal fun place(anchorRect: DpRect, size: DpSize, area: DpRect?): DpRect {
        val c = constraintAdjustment
        val (x, w) = axis(
            anchorRect.left.value, anchorRect.right.value, size.width.value, anchor.h, gravity.h, offset.x.value,
            area?.let { it.left.value to it.right.value }, c.flipHorizontal, c.slideHorizontal, c.resizeHorizontal,
        )
        val (y, h) = axis(
            anchorRect.top.value, anchorRect.bottom.value, size.height.value, anchor.v, gravity.v, offset.y.value,
            area?.let { it.top.value to it.bottom.value }, c.flipVertical, c.slideVertical, c.resizeVertical,
        )
        // Each axis gives a start and a length; the end is start plus length.
        return DpRect(x.dp, y.dp, (x + w).dp, (y + h).dp)
    }
}

/**
 * -1 for the left column of anchors, 1 for the right, 0 for the centred ones.
 */
private val WindowAnchor.h: Int
    get() = when (this) {
        WindowAnchor.Left, WindowAnchor.TopLeft, WindowAnchor.BottomLeft -> -1
        WindowAnchor.Right, WindowAnchor.TopRight, WindowAnchor.BottomRight -> 1
        else -> 0
    }

/**
 * -1 for the top row of anchors, 1 for the bottom, 0 for the centred ones.
 */
private val WindowAnchor.v: Int
    get() = when (this) {
        WindowAnchor.Top, WindowAnchor.TopLeft, WindowAnchor.TopRight -> -1
        WindowAnchor.Bottom, WindowAnchor.BottomLeft, WindowAnchor.BottomRight -> 1
        else -> 0
    }

// One axis: the window's start and length. Anchor a and gravity g are -1 (start), 0 (centre) or
// 1 (end). A flip mirrors the offset too, so a gap beside the anchor stays a gap.
private fun axis(
    start: Float, end: Float, length: Float, a: Int, g: Int, offset: Float,
    area: Pair<Float, Float>?, flip: Boolean, slide: Boolean, resize: Boolean,
): Pair<Float, Float> {
    // (g - 1) * length / 2 shifts the window: g = 1 starts it at the point, g = 0 centres it, g =
    // -1 ends it there. E.g. point 100, length 40 gives 100, 80, 60.
    fun at(a: Int, g: Int, offset: Float) =
        (if (a < 0) start else if (a > 0) end else (start + end) / 2) + offset + (g - 1) * length / 2
    var pos = at(a, g, offset)
    // Without an area no flip, slide or resize is done.
    if (area == null) return pos to length
    val (lo, hi) = area
    fun fits(p: Float) = p >= lo && p + length <= hi
    // Flips only when the current place overflows and the mirrored one fits.
    if (flip && !fits(pos) && fits(at(-a, -g, -offset))) pos = at(-a, -g, -offset)
    // The lower bound goes last, so a window longer than the area starts at lo and overflows past
    // hi.
    if (slide) pos = pos.coerceAtMost(hi - length).coerceAtLeast(lo)
    if (!resize) return pos to length
    val from = maxOf(pos, lo)
    // Clipped to the area with a length of at least 1. E.g. pos -10, length 100, area 0..50 gives
    // 0 and 50.
    return from to (minOf(pos + length, hi) - from).coerceAtLeast(1f)
}
