package dev.obriria.window

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import dev.obriria.core.runtime.Platform
import dev.obriria.window.styling.TitleBarStyle
import dev.obriria.window.tao.TaoDecoratedWindowScope
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.utils.linux.rememberLinuxButtonLayout
import kotlin.math.roundToInt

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
    // Only a TaoDecoratedWindowScope works here; any other DecoratedWindowScope fails this cast
    // with ClassCastException.
    val window = (this as TaoDecoratedWindowScope).window
    val linuxLayout = if (Platform.current == Platform.Linux) rememberLinuxButtonLayout() else null
    val windowState = state
    Box(
        modifier.fillMaxWidth().height(style.height)
            .background(if (windowState.isActive) style.background else style.inactiveBackground)
            .then(if (Platform.current == Platform.Linux) Modifier.moveWindowByDrag(window) else Modifier),
    ) {
        // Keyed on the BoxScope, so the adapter is rebuilt only when the box scope changes.
        val scope = remember(this) { BoxTitleBarScope(this) }
        basicTitleBarRendering(linuxLayout, window, style, content)(scope, windowState)
    }
}

private class BoxTitleBarScope(private val box: BoxScope) : TitleBarScope {
    /**
     * Vertical centring is always added to the horizontal alignment that was asked for.
     */
    override fun Modifier.align(alignment: Alignment.Horizontal): Modifier =
        with(box) { align(alignment + Alignment.CenterVertically) }
}

/**
 * On Linux the bar is the window's only decoration: a primary press that no child takes drags the
 * window with the pointer, and a double-click toggles maximized when the maximize control shows.
 */
private fun Modifier.moveWindowByDrag(window: TaoWindow): Modifier = pointerInput(window) {
    // Kept across gestures until the window key changes; 0 means no click is waiting for a
    // partner.
    var lastClickUp = 0L
    awaitEachGesture {
        val down = awaitFirstDown()
        // A non-primary press neither drags nor counts as a click, and it leaves any pending click
        // as it was.
        if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
        val doubleClick = down.uptimeMillis - lastClickUp < viewConfiguration.doubleTapTimeoutMillis
        if (doubleClick && window.isMaximizable && window.isResizable) window.isMaximized = !window.isMaximized
        // Without outer bounds there is no drag, and lastClickUp is not updated for this press.
        val start = window.outerBoundsPx() ?: return@awaitEachGesture
        // Screen px of the grab: the window's outer origin plus the pointer in the bar.
        val grabX = start[0] + down.position.x
        val grabY = start[1] + down.position.y
        var moved = false
        drag(down.id) { change ->
            val outer = window.outerBoundsPx() ?: return@drag
            // change.position is relative to the bar, which moves with the window, so the current
            // origin is added back. For example, the window at x 100 with the grab at 20 gives
            // grabX 120. After a move to 110 with the pointer at 25, dx is 15 and the new x is
            // 115.
            val dx = outer[0] + change.position.x - grabX
            val dy = outer[1] + change.position.y - grabY
            // A press that has not moved stays a click, so it can still pair into a double-click.
            if (!moved && dx == 0f && dy == 0f) return@drag
            moved = true
            window.setOuterPositionPx((start[0] + dx).roundToInt(), (start[1] + dy).roundToInt())
            // Consumed only once the window is actually moving.
            change.consume()
        }
        // A drag or the second click of a pair starts no new pair.
        lastClickUp = if (moved || doubleClick) 0L else currentEvent.changes.first().uptimeMillis
    }
}
