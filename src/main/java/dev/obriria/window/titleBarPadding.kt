package dev.obriria.window

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.obriria.core.runtime.Platform

/** Width the window-control buttons take in the title bar. */
internal val WindowControlsWidth: Dp = 138.dp

/**
 * The chrome's padding: the title bar's height on top, and the window controls' width on the side
 * they sit on: the Linux button layout's side where there is one, else the right unless the
 * controls run right to left. macOS hides its controls in fullscreen.
 */
internal fun titleBarPadding(
    titleBarHeight: Dp,
    isFullscreen: Boolean,
    isRtlControls: Boolean,
    controlsOnRight: Boolean?,
): PaddingValues {
    // Only macOS in fullscreen drops the controls' width. Every other platform keeps it in
    // fullscreen.
    val controls = if (isFullscreen && Platform.current == Platform.MacOS) 0.dp else WindowControlsWidth
    // A known Linux layout decides the side. Null falls back to the controls' direction.
    val onRight = controlsOnRight ?: !isRtlControls
    return PaddingValues.Absolute(
        left = if (onRight) 0.dp else controls,
        top = titleBarHeight,
        right = if (onRight) controls else 0.dp,
    )
}
