/*
 * Lays out the Windows controls as one row in a fixed order: minimize, then maximize, restore or
 * leave-fullscreen, then close. A capability the window lacks disables its button rather than
 * hiding it, and the flags are read from the TaoWindow on each composition.
 */
package dev.obriria.window.tao.deco

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.obriria.window.DecoratedWindowState
import dev.obriria.window.styling.TitleBarStyle
import dev.obriria.window.tao.TaoWindow

/**
 * The Windows window controls: minimize, maximize/restore and close, each disabled where the
 * window lacks that capability; in fullscreen the middle button leaves fullscreen.
 */
@Composable
internal fun WindowControlsWindows(
    taoWindow: TaoWindow,
    state: DecoratedWindowState,
    style: TitleBarStyle,
    modifier: Modifier,
    isFullscreen: Boolean,
    exitFullscreen: () -> Unit,
) {
    Row(modifier.fillMaxHeight()) {
        WindowControlButton(ControlGlyph.Minimize, style, taoWindow.isMinimizable, { taoWindow.isMinimized = true })
        when {
            isFullscreen -> WindowControlButton(ControlGlyph.LeaveFullscreen, style, true, exitFullscreen)
            // Restore needs only resizability, while maximize needs the window to be both
            // maximizable and resizable; leave-fullscreen and close are always enabled.
            state.isMaximized -> WindowControlButton(ControlGlyph.Restore, style, taoWindow.isResizable, { taoWindow.isMaximized = false })
            else -> WindowControlButton(ControlGlyph.Maximize, style, taoWindow.isMaximizable && taoWindow.isResizable, { taoWindow.isMaximized = true })
        }
        WindowControlButton(ControlGlyph.Close, style, true, { taoWindow.closeRequestHandler() })
    }
}
