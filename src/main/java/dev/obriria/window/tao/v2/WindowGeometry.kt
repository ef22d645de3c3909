package dev.obriria.window.tao.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpInsets
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import dev.obriria.window.tao.TaoMonitors
import dev.obriria.window.tao.TaoWindow

/**
 * A window's outer [bounds] in dp, the [screen] it is on and the [insets] of its frame.
 */
class WindowMetrics internal constructor(
  val bounds: DpRect,
  val screen: Screen,
  val insets: DpInsets,
)

/**
 * What geometry providers resolve against: the window's metrics and, for an owned window, its
 * parent's.
 */
class WindowGeometryProviderScope internal constructor(
  val windowMetrics: WindowMetrics,
  val parentWindowMetrics: WindowMetrics?,
)

/**
 * Builds the scope for [window] from its live bounds, or from [fallback] while it has none, and for
 * its [parent]. Both are measured at [window]'s reference scale, so they share one coordinate space.
 */
internal fun geometryScope(window: TaoWindow?, fallback: DpRect, parent: TaoWindow?): WindowGeometryProviderScope {
  val scale = TaoMonitors.referenceScale(window)
  // The stand-in's windows have no native frame: outer and inner bounds are the same.
  fun metrics(of: TaoWindow?, bounds: DpRect) =
    WindowMetrics(bounds, Screen(TaoMonitors.forWindow(of), scale), DpInsets(0.dp, 0.dp, 0.dp, 0.dp))
  return WindowGeometryProviderScope(
    metrics(window, window?.outerBoundsPx()?.let { pxToDpRect(it.asList(), scale) } ?: fallback),
    parent?.outerBoundsPx()?.let { metrics(parent, pxToDpRect(it.asList(), scale)) },
  )
}

/**
 * Completes a requested size: a side left unspecified keeps the window's current one, and no side
 * exceeds the screen's available area or goes below zero.
 */
internal fun WindowGeometryProviderScope.completeSize(size: DpSize): DpSize {
  val current = windowMetrics.bounds
  val available = windowMetrics.screen.availableBounds
  fun side(requested: Dp, current: Dp, available: Dp) =
    (if (requested.isReal()) requested else current).coerceAtMostReal(available).coerceAtLeastZero()
  return DpSize(side(size.width, current.width, available.width), side(size.height, current.height, available.height))
}

/** Keeps each side within [min] and [max]; an unspecified side or bound is left alone. */
internal fun DpSize.clampTo(min: DpSize, max: DpSize): DpSize =
  DpSize(width.clampTo(min.width, max.width), height.clampTo(min.height, max.height))

internal fun WindowGeometryProviderScope.evaluateBounds(provider: WindowBoundsProvider): DpRect =
  with(provider) { getBounds() }

internal fun WindowGeometryProviderScope.evaluateSize(provider: WindowSizeProvider): DpSize =
  with(provider) { getSize() }

/**
 * Size is taken as a parameter because a position such as centring depends on the already resolved
 * size.
 */
internal fun WindowGeometryProviderScope.evaluatePosition(
  provider: WindowPositionProvider,
  size: DpSize,
): DpOffset =
  with(provider) { getPosition(size) }

// Clamps into [min, max]; a bound that is not real is ignored.
private fun Dp.clampTo(min: Dp, max: Dp): Dp {
  // Min is applied first and max last, so when min exceeds max the result is max. Example: 50 with
  // min 100 and max 80 gives 80.
  var result = this
  if (min.isReal() && result < min) result = min
  if (max.isReal() && result > max) result = max
  return result
}

// Caps at [other] only when [other] is real.
private fun Dp.coerceAtMostReal(other: Dp): Dp = if (other.isReal() && this > other) other else this

/**
 * Any negative value becomes zero, so -5.dp becomes 0.dp.
 */
private fun Dp.coerceAtLeastZero(): Dp = if (value < 0f) 0.dp else this
