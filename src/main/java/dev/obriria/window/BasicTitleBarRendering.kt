/*
 * Builds the composable lambda used as the title bar. It captures the Linux layout, window and
 * style, and each time it runs it picks a branch by the current platform. It then always invokes
 * the content with the same state. Platforms other than Windows and Linux get the content alone,
 * with no controls.
 */
package dev.obriria.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.obriria.core.runtime.Platform
import dev.obriria.window.styling.TitleBarStyle
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.deco.WindowControlsLinux
import dev.obriria.window.tao.deco.WindowControlsWindows
import dev.obriria.window.utils.linux.LinuxButtonLayout

// Draws the platform window controls (Linux/Windows) before the caller's title bar content.
internal fun basicTitleBarRendering(
    linuxLayout: LinuxButtonLayout?,
    taoWindow: TaoWindow,
    style: TitleBarStyle,
    content:
        @Composable
        TitleBarScope.(DecoratedWindowState) -> Unit,
): @Composable TitleBarScope.(DecoratedWindowState) -> Unit = { titleBarState ->
    when (Platform.current) {
        Platform.Windows -> {
            val isFullscreen = titleBarState.isFullscreen
            // Keyed on taoWindow, so the callback that clears fullscreen survives recomposition
            // and is rebuilt only when a different window is passed.
            val exitFullscreen = remember(taoWindow) { { taoWindow.isFullscreen = false } }
            WindowControlsWindows(
                taoWindow,
                titleBarState,
                style,
                Modifier.align(Alignment.End),
                isFullscreen,
                exitFullscreen,
            )
        }
        Platform.Linux -> {
            // With no button layout, Linux draws no controls, yet the content call below still
            // runs.
            if (linuxLayout != null) {
                val isFullscreen = titleBarState.isFullscreen
                val exitFullscreen = remember(taoWindow) {
                    { taoWindow.isFullscreen = false }
                }
                // The resizable, minimizable and maximizable flags are read from the window each
                // time this lambda runs.
                WindowControlsLinux(
                    this,
                    taoWindow,
                    titleBarState,
                    taoWindow.isResizable,
                    taoWindow.isMinimizable,
                    taoWindow.isMaximizable,
                    style,
                    linuxLayout,
                    isFullscreen,
                    exitFullscreen,
                )
            }
        }
        else -> {}
    }
    content(titleBarState)
}
