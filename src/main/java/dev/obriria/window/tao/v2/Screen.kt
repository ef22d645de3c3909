package dev.obriria.window.tao.v2

import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import dev.obriria.window.tao.TaoMonitors
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.ffi.NativeTaoBridge

/**
 * A monitor as windows see it: [bounds] and [availableBounds] (the work area) in dp at the shared
 * reference scale.
 */
class Screen internal constructor(
  val id: String,
  val isPrimary: Boolean,
  val bounds: DpRect,
  val availableBounds: DpRect,
) {
  internal constructor(monitor: NativeTaoBridge.Monitor, scale: Float) : this(
    monitor.id,
    monitor.primary,
    pxToDpRect(monitor.bounds.asList(), scale),
    pxToDpRect(monitor.workArea.asList(), scale),
  )
}

/** `[x, y, width, height]` in px as a rect in dp at [scale]. */
internal fun pxToDpRect(px: List<Number>, scale: Float): DpRect {
  val (x, y, width, height) = px.map { it.toFloat() / scale }
  return DpRect(x.dp, y.dp, (x + width).dp, (y + height).dp)
}

internal fun WindowScreenProviderScope.evaluateScreen(provider: WindowScreenProvider): Screen =
  with(provider) { getScreen() }

/**
 * Builds a [WindowScreenProviderScope] from the live tao [window], stamping the shared reference
 * scale onto every monitor.
 */
internal fun screenScope(window: TaoWindow?): WindowScreenProviderScope {
  // Every screen shares this one scale rather than using its own, so sizes stay comparable across
  // monitors.
  val scale = TaoMonitors.referenceScale(window)
  val monitors = TaoMonitors.all(window).map { Screen(it, scale) }
  // The monitor the window is on, or the fallback that TaoMonitors chooses; it may be missing from
  // the list.
  val default = TaoMonitors.forWindow(window)
  return WindowScreenProviderScope(
    monitors,
    // Resolve by id so the default screen is the instance from the list when it is present there.
    monitors.firstOrNull { it.id == default.id } ?: Screen(default, scale),
  )
}
