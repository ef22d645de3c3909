package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset

/** This offset, or null when either coordinate is not finite. */
internal fun Offset.sanitizedOrNull(): Offset? = takeIf { x.isFinite() && y.isFinite() }
