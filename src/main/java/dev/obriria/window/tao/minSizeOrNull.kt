package dev.obriria.window.tao

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.isSpecified

import dev.obriria.window.tao.v2.clampTo

/** [minSize] when both sides are given, else null (no minimum). */
internal fun minSizeOrNull(minSize: DpSize): DpSize? =
    minSize.takeIf { it.width.isSpecified && it.height.isSpecified }

/** Keeps each side of [size] within [minSize] and [maxSize]; an unspecified bound does not limit. */
internal fun clampSize(size: DpSize, minSize: DpSize, maxSize: DpSize): DpSize = size.clampTo(minSize, maxSize)
