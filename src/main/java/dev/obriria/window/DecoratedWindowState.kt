package dev.obriria.window

import androidx.compose.runtime.Immutable

/** The window's state as the window reports it. */
@Immutable
data class DecoratedWindowState(
    val isActive: Boolean,
    val isFullscreen: Boolean,
    val isMinimized: Boolean,
    val isMaximized: Boolean,
)
