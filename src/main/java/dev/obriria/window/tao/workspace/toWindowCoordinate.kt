package dev.obriria.window.tao.workspace

import kotlin.math.roundToInt

/** A screen px coordinate as the whole px a window position takes. */
internal fun Float.toWindowCoordinate(): Int = roundToInt()
