package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * The screen px of a window's client (0,0) from its outer bounds `[x, y, w, h]` and client size:
 * the side and bottom frame are even and any title bar is on top, so outer (100, 50, 1000, 830)
 * around a 990 x 790 client gives (105, 85).
 */
internal fun clientOriginPx(outerBoundsPx: LongArray, containerSizePx: IntSize): Offset {
    // Needs at least four entries. Example: (1000 − 990) / 2 = 5 on each side; 50 + 830 − 790 − 5
    // = 85. An odd width difference gives a half-pixel border.
    val border = (outerBoundsPx[2] - containerSizePx.width) / 2f
    return Offset(
        outerBoundsPx[0] + border,
        outerBoundsPx[1] + outerBoundsPx[3] - containerSizePx.height - border,
    )
}
