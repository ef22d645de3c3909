package dev.obriria.window.tao.popup

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import kotlin.math.max
import kotlin.math.min

// Computes the offset that moves a popup frame (given relative to the parent content origin)
// fully into the best-matching screen work area.
//
// Returns [IntOffset.Zero] when no geometry or work area is known, or the frame is empty.
internal fun popupScreenClampOffset(
    frameInParentPx: IntRect, // frame rect relative to the parent content origin
    geometry: PopupScreenGeometry?, // null = no screen geometry available
): IntOffset {
    if (geometry == null) return IntOffset.Zero
    val w = frameInParentPx.width
    val h = frameInParentPx.height
    if (w <= 0 || h <= 0) return IntOffset.Zero

    // Frame in screen pixels = parent content origin + frame position inside the parent.
    val origin = geometry.parentContentOriginPx
    val left = origin.x + frameInParentPx.left
    val top = origin.y + frameInParentPx.top
    val frame = IntRect(left, top, left + w, top + h) // screen pixels
    // A null from pickWorkArea (no area with positive size) leaves the frame unmoved.
    val work = pickWorkArea(frame, origin, geometry.workAreasPx) ?: return IntOffset.Zero

    // Push the frame into the work area; the left/top edges win if the frame is larger than it.
    val clampedLeft = left.coerceAtMost(work.right - w).coerceAtLeast(work.left)
    // Example: a work area spanning 0..100 and w=30 with left=90 gives 70, an offset of -20. If
    // w=150, 100-150=-50 is raised to 0, so the left edge stays visible.
    val clampedTop = top.coerceAtMost(work.bottom - h).coerceAtLeast(work.top)

    return IntOffset(clampedLeft - left, clampedTop - top)
}

// Picks the work area to clamp into: the only usable one, else the one overlapping the frame most,
// else the one containing [parentOrigin], else the first usable one.
private fun pickWorkArea(frame: IntRect, parentOrigin: IntOffset, areas: List<IntRect>): IntRect? {
    val valid = areas.filter { it.width > 0 && it.height > 0 }
    if (valid.size <= 1) return valid.firstOrNull()
    // On equal overlap, maxBy keeps the earliest area in list order.
    val best = valid.maxBy { overlapArea(it, frame).toLong() }
    if (overlapArea(best, frame) > 0) return best
    // No overlap with any work area: fall back to the one containing the parent origin.
    val containing = valid.firstOrNull { it.contains(parentOrigin) }
    return containing ?: valid.first()
}

private fun overlapArea(a: IntRect, b: IntRect): Long {
    // Disjoint rects give a negative span; coercing to zero keeps the product from turning
    // positive when both spans are negative.
    val ow = (min(a.right, b.right) - max(a.left, b.left)).coerceAtLeast(0)
    val oh = (min(a.bottom, b.bottom) - max(a.top, b.top)).coerceAtLeast(0)
    return ow.toLong() * oh
}
