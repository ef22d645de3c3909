/*
 * Declares how a window's bounds in dp are resolved from a geometry scope, with a default built
 * from size and position providers and a fixed-rect variant.
 */
package dev.obriria.window.tao.v2

import androidx.compose.ui.unit.DpRect

/**
 * Supplies window bounds for a [WindowGeometryProviderScope].
 */
interface WindowBoundsProvider {
  fun WindowGeometryProviderScope.getBounds(): DpRect

  companion object {
    val Default: WindowBoundsProvider = WindowBoundsProvider(WindowSizeProvider.Default, WindowPositionProvider.Default)

    fun Absolute(bounds: DpRect): WindowBoundsProvider {
      // Checked once when the provider is built, not on each evaluation.
      bounds.requireReal()
      // Ignores the scope and returns the same rect every time.
      return WindowBoundsProvider { bounds }
    }
  }
}
