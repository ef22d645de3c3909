package dev.obriria.window.tao.workspace

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Holder for the [LayoutCoordinates] of a content grab area.
 */
internal class GrabCoordinates {
  /**
   * Null until a layout pass has reported coordinates, and whatever reads it must handle that
   * case.
   */
  var coordinates: LayoutCoordinates? = null
}
