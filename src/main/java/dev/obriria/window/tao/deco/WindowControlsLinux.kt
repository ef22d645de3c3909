/*
 * Builds the Linux controls as up to two rows, one for the layout's start list and one for its end
 * list, keeping each list's order. Every action writes directly to the TaoWindow's native state,
 * except close, which goes through the window's close-request handler.
 */
package dev.obriria.window.tao.deco

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.obriria.window.DecoratedWindowState
import dev.obriria.window.TitleBarScope
import dev.obriria.window.styling.TitleBarStyle
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.utils.linux.LinuxButtonLayout
import dev.obriria.window.utils.linux.LinuxWindowButton

/**
 * The Linux window controls, on the sides the desktop's [layout] gives. Minimize shows for a
 * minimizable window, maximize for a maximizable and resizable one; in fullscreen the maximize
 * button leaves fullscreen instead.
 */
@Composable
internal fun WindowControlsLinux(
    scope: TitleBarScope,
    taoWindow: TaoWindow,
    state: DecoratedWindowState,
    isResizable: Boolean,
    isMinimizable: Boolean,
    isMaximizable: Boolean,
    style: TitleBarStyle,
    layout: LinuxButtonLayout,
    isFullscreen: Boolean,
    exitFullscreen: () -> Unit,
) {
    @Composable
    fun Side(buttons: List<LinuxWindowButton>, alignment: Alignment.Horizontal) {
        // Buttons the window cannot use are hidden rather than disabled, so every button that
        // remains is passed as enabled. Close is always kept.
        val shown = buttons.filter {
            when (it) {
                LinuxWindowButton.Minimize -> isMinimizable
                LinuxWindowButton.Maximize -> isMaximizable && isResizable
                LinuxWindowButton.Close -> true
            }
        }
        // A side left with no buttons emits no row at all.
        if (shown.isEmpty()) return
        // The align modifier comes from TitleBarScope, which is why it is built inside
        // with(scope).
        Row(with(scope) { Modifier.align(alignment) }.fillMaxHeight()) {
            for (button in shown) {
                when (button) {
                    LinuxWindowButton.Minimize ->
                        WindowControlButton(ControlGlyph.Minimize, style, true, { taoWindow.isMinimized = true })
                    // Fullscreen is checked first. In fullscreen the button calls the caller's
                    // exitFullscreen and leaves the maximized state as it is.
                    LinuxWindowButton.Maximize -> when {
                        isFullscreen -> WindowControlButton(ControlGlyph.LeaveFullscreen, style, true, exitFullscreen)
                        state.isMaximized -> WindowControlButton(ControlGlyph.Restore, style, true, { taoWindow.isMaximized = false })
                        else -> WindowControlButton(ControlGlyph.Maximize, style, true, { taoWindow.isMaximized = true })
                    }
                    LinuxWindowButton.Close ->
                        WindowControlButton(ControlGlyph.Close, style, true, { taoWindow.closeRequestHandler() })
                }
            }
        }
    }
    Side(layout.start, Alignment.Start)
    Side(layout.end, Alignment.End)
}
