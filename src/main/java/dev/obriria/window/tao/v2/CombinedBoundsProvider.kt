package dev.obriria.window.tao.v2

import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.isSpecified

/**
 * Resolves the size first, completed where [sizeProvider] leaves a side open, then the position for
 * that size; an unspecified position keeps the window where it is.
 */
internal class CombinedBoundsProvider(
    private val sizeProvider: WindowSizeProvider,
    private val positionProvider: WindowPositionProvider,
) : WindowBoundsProvider {
    override fun WindowGeometryProviderScope.getBounds(): DpRect {
        // The size is settled first because the position provider is given it.
        val size = completeSize(evaluateSize(sizeProvider))
        val position = evaluatePosition(positionProvider, size)
        // An unspecified position keeps the window's current top-left.
        return DpRect(if (position.isSpecified) position else windowMetrics.bounds.topLeft, size)
    }
}
