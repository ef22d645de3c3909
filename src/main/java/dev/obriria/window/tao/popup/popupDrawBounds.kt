package dev.obriria.window.tao.popup

import androidx.compose.ui.unit.IntRect
import kotlin.math.ceil
import org.jetbrains.skia.Rect

// Room around a popup's content for what Compose draws outside it (elevation shadows).
private const val POPUP_DECORATION_MARGIN_DP = 16f

/** The popup panel's frame in window px: [contentBounds] grown by the decoration margin at [density]. */
internal fun popupDrawBounds(contentBounds: IntRect, density: Float): IntRect {
    // Rounded up so the margin never falls short: 16 dp at density 1.25 is 20 px, and at 1.1 is
    // 17.6, so 18 px.
    val margin = ceil(POPUP_DECORATION_MARGIN_DP * density).toInt()
    // The frame may reach past the window's edges, down to negative coordinates.
    return IntRect(contentBounds.left - margin, contentBounds.top - margin, contentBounds.right + margin, contentBounds.bottom + margin)
}

/** The part of the scene, in window px, that a popup records: its panel's frame. */
internal fun popupPictureCullRect(drawBounds: IntRect): Rect =
    Rect.makeLTRB(drawBounds.left.toFloat(), drawBounds.top.toFloat(), drawBounds.right.toFloat(), drawBounds.bottom.toFloat())
