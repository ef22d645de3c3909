/*
 * Builds window bounds providers either from a separate size and position provider or from a plain
 * lambda, and shares small Dp helpers for rounding and validation. Each requireReal check throws
 * IllegalArgumentException on bad input and returns its receiver, so it can be chained.
 */
package dev.obriria.window.tao.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

internal val DEFAULT_WINDOW_SIZE: DpSize = DpSize(800.dp, 600.dp)

fun WindowBoundsProvider(
    sizeProvider: WindowSizeProvider = WindowSizeProvider.Current,
    positionProvider: WindowPositionProvider = WindowPositionProvider.Current,
): WindowBoundsProvider = CombinedBoundsProvider(sizeProvider, positionProvider)

fun WindowBoundsProvider(
    bounds: (WindowGeometryProviderScope) -> DpRect
): WindowBoundsProvider = object : WindowBoundsProvider {
    override fun WindowGeometryProviderScope.getBounds(): DpRect = bounds(this)
}

internal val DpRect.topLeft: DpOffset
    get() = DpOffset(left, top)

/**
 * Each side rounds to the nearest integer on its own, so 100.5.dp by 0.4.dp gives IntSize(101, 0).
 */
internal fun DpSize.roundToIntSize(): IntSize {
    return IntSize(width.value.roundToInt(), height.value.roundToInt())
}

/**
 * NaN and both infinities fail, since an infinite magnitude exceeds Float.MAX_VALUE.
 */
internal fun Dp.isReal(): Boolean {
    return !value.isNaN() && abs(value) <= Float.MAX_VALUE
}

internal fun Dp.requireReal(name: String): Dp {
    require(isReal()) { "$name must be specified and finite" }
    return this
}

/**
 * The Unspecified check runs first so that case gets its own message.
 */
internal fun DpSize.requireReal(): DpSize {
    require(this != DpSize.Unspecified) { "size must be specified" }
    width.requireReal("width")
    height.requireReal("height")
    return this
}

internal fun DpOffset.requireReal(): DpOffset {
    require(this != DpOffset.Unspecified) { "offset must be specified" }
    x.requireReal("x")
    y.requireReal("y")
    return this
}

internal fun DpRect.requireReal(): DpRect {
    left.requireReal("left")
    top.requireReal("top")
    right.requireReal("right")
    bottom.requireReal("bottom")
    return this
}
