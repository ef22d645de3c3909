package dev.obriria.window

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The room the window chrome takes: [padding] around the content and the title bar's height. */
@Immutable
data class WindowChromeInsets(val padding: PaddingValues, val titleBarHeight: Dp)

/**
 * A static local, so any change recomposes the whole subtree under it. The default has no padding
 * and no title bar.
 */
val LocalWindowChromeInsets: ProvidableCompositionLocal<WindowChromeInsets> =
    staticCompositionLocalOf { WindowChromeInsets(PaddingValues(0.dp), 0.dp) }
