/*
 * Shows a borderless, always-on-top, non-resizable window over a screen-pixel rectangle, as a drag
 * ghost. The window state is built from the rectangle once, then reassigned after each composition
 * so the window follows a moving rectangle.
 */
package dev.obriria.window.tao.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import dev.obriria.window.tao.ApplicationScope
import dev.obriria.window.tao.DecoratedWindow
import dev.obriria.window.tao.TaoWindow

/**
 * Drag ghost window that shows [content] over [screenRectPx]. Screen pixels are
 * converted to dp with [scaleFactor] (non-positive values count as 1), and the
 * window state follows [screenRectPx] on every recomposition.
 */
@Composable
internal fun ApplicationScope.DragGhostWindow(
  screenRectPx: Rect,
  scaleFactor: Float,
  title: String,
  compositionLocalContext: CompositionLocalContext?,
  popupFor: TaoWindow? = null,
  content: @Composable () -> Unit,
) {
  // A scale of 0 or below becomes 1, so a left edge of 300 px stays 300.dp; a scale of 2 gives
  // 150.dp.
  val sf = scaleFactor.takeIf { it > 0f } ?: 1f
  // These initial values only seed the remembered state, and later rectangles reach the window
  // through the side effect below.
  val windowState = rememberWindowState(
    position = WindowPosition(
      (screenRectPx.left / sf).dp,
      (screenRectPx.top / sf).dp,
    ),
    size = DpSize(
      width = ((screenRectPx.right - screenRectPx.left) / sf).dp,
      height = ((screenRectPx.bottom - screenRectPx.top) / sf).dp,
    ),
  )

  // The lambda is rebuilt only when the state, rectangle or scale changes.
  val applyGhostWindowTarget = remember(windowState, screenRectPx, sf) {
    {
      windowState.position = WindowPosition(
        (screenRectPx.left / sf).dp,
        (screenRectPx.top / sf).dp,
      )
      // For example, left 100 and right 500 at scale 2 give a width of 200.dp.
      windowState.size = DpSize(
        width = ((screenRectPx.right - screenRectPx.left) / sf).dp,
        height = ((screenRectPx.bottom - screenRectPx.top) / sf).dp,
      )
    }
  }
  // This runs after every successful composition, so it reapplies the target even when nothing
  // changed.
  SideEffect { applyGhostWindowTarget() }

  DecoratedWindow(
    state = windowState,
    title = title,
    undecorated = true,
    transparent = false,
    alwaysOnTop = true,
    resizable = false,
    onCloseRequest = {},
    popupFor = popupFor,
    compositionLocalContext = compositionLocalContext,
  ) {
    content()
  }
}
