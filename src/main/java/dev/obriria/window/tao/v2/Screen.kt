package dev.obriria.window.tao.v2

import dev.obriria.window.tao.TaoMonitors
import dev.obriria.window.tao.TaoWindow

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
