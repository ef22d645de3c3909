package dev.obriria.window.tao.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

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
