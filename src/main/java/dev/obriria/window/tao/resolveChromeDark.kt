package dev.obriria.window.tao

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import dev.obriria.window.WindowAppearanceMode

/**
 * Whether the window's chrome is drawn dark: as [mode] says, or for [WindowAppearanceMode.Auto] when
 * the clear colour [argb] is dark; a fully transparent one leaves the chrome light.
 */
internal fun resolveChromeDark(mode: WindowAppearanceMode, argb: Int): Boolean = when (mode) {
    WindowAppearanceMode.Light -> false
    WindowAppearanceMode.Dark -> true
    // Any alpha above zero counts, and luminance below 0.5 is dark; for example, an opaque
    // 0xFF202020 gives dark chrome, and an alpha of 0 gives light whatever the RGB.
    WindowAppearanceMode.Auto -> Color(argb).let { it.alpha > 0f && it.luminance() < 0.5f }
}
