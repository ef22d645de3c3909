/*
 * Builds a drag session whose kind depends on the origin. A floating window's grab offset is the
 * pointer minus the window's outer top-left. A docked panel's rect is moved from client-area px
 * into screen px by the host's client origin. Either branch returns null when a reading is
 * missing.
 */
package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset
import dev.obriria.window.tao.workspace.HostGeometry

/**
 * Starts a drag of [entry] from [origin] at [pointerScreenPx], or `null` when the origin's
 * bounds or coordinate frame can't be read.
 */
public fun SatelliteWorkspace.createDragSession(
  entry: SatelliteEntry,
  origin: SatelliteDragOrigin,
  pointerScreenPx: Offset,
): SatelliteDragSession? = when (origin) {
  is SatelliteDragOrigin.FloatingWindow -> {
    // Only x and y of the [x, y, width, height] bounds are used.
    val topLeft = origin.outerBoundsPx()?.let { b ->
      Offset(b[0].toFloat(), b[1].toFloat())
    }
    if (topLeft == null) {
      null
    } else {
      FloatingDragSession(
        workspace = this,
        entry = entry,
        origin = origin,
        grabOffsetPx = pointerScreenPx - topLeft,
        initialPointerPx = pointerScreenPx,
      )
    }
  }
  is SatelliteDragOrigin.DockedPanel -> {
    val geometry: HostGeometry? = dockHostGeometry(origin.host)
    val full = geometry?.let { entry.dockedBoundsInWindowPx }
    val clientOrigin = if (full != null) geometry?.clientOriginPx() else null
    if (geometry == null || full == null || clientOrigin == null) {
      null
    } else {
      // Example: client origin (100, 50), panel top-left (10, 20) and pointer (130, 90) give a
      // grab offset of (20, 20).
      DockedDragSession(
        workspace = this,
        entry = entry,
        host = origin.host,
        originRectPx = full.translate(clientOrigin),
        grabOffsetPx = pointerScreenPx - (clientOrigin + full.topLeft),
        initialPointerPx = pointerScreenPx,
        scaleFactor = geometry.scaleOrOne(),
      )
    }
  }
}
