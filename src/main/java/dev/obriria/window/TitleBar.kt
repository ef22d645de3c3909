package dev.obriria.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import dev.obriria.core.runtime.Platform
import dev.obriria.window.styling.TitleBarStyle
import dev.obriria.window.tao.TaoDecoratedWindowScope
import dev.obriria.window.utils.linux.rememberLinuxButtonLayout

/** Receiver of a title bar's content: each child is placed along the bar and centred across it. */
interface TitleBarScope {
    fun Modifier.align(alignment: Alignment.Horizontal): Modifier
}

/**
 * The window's title bar: [content] over the bar's background, with the platform's window
 * controls drawn before it (on Linux as the desktop's button layout says).
 */
@Composable
fun DecoratedWindowScope.TitleBar(
    modifier: Modifier = Modifier,
    style: TitleBarStyle = TitleBarStyle.Default,
    content: @Composable TitleBarScope.(DecoratedWindowState) -> Unit,
) {
    val window = (this as TaoDecoratedWindowScope).window
    val linuxLayout = if (Platform.current == Platform.Linux) rememberLinuxButtonLayout() else null
    val windowState = state
    Box(
        modifier.fillMaxWidth().height(style.height)
            .background(if (windowState.isActive) style.background else style.inactiveBackground),
    ) {
        val scope = remember(this) { BoxTitleBarScope(this) }
        basicTitleBarRendering(linuxLayout, window, style, content)(scope, windowState)
    }
}

private class BoxTitleBarScope(private val box: BoxScope) : TitleBarScope {
    override fun Modifier.align(alignment: Alignment.Horizontal): Modifier =
        with(box) { align(BiasAlignment((alignment as BiasAlignment.Horizontal).bias, 0f)) }
}
