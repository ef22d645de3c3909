package dev.obriria.window.tao

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.obriria.core.runtime.Platform

/**
 * Width of a satellite title bar's caption strip: room for the window's close button where the
 * title bar draws it on the right, none on macOS.
 */
internal val satelliteCaptionStripWidth: Dp
    get() = if (Platform.current == Platform.MacOS) 0.dp else 46.dp
