package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import dev.obriria.window.tao.DockSide
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.edgeStripPx

/**
 * Geometry cache for one host TAO window inside a workspace.
 *
 * Tracks the dockable layout region and dock drop zones in toolkit-local
 * window pixels and resolves them to screen pixels using the host's
 * client origin.
 *
 * @param host host window that owns the workspace layout.
 * @param outerBoundsPx reads the host's current outer bounds in screen pixels,
 *   or null if unavailable.
 * @param scaleFactor reads the host's current display scale factor.
 * @param minimized reports whether the host window is currently minimized.
 */
class HostGeometry(
  val host: TaoWindow,
  val outerBoundsPx: () -> LongArray? = host::outerBoundsPx,
  val scaleFactor: () -> Float = { host.scaleFactor },
  val minimized: () -> Boolean = { host.isMinimized },
) {
  /** Dockable layout region in toolkit-local host-window pixels. */
  var layoutBoundsInWindowPx: Rect = Rect.Zero

  /** Toolkit container size in host-window pixels at last measurement. */
  var containerSizePx: IntSize = IntSize.Zero

  /** Dock drop zones in toolkit-local host-window pixels. */
  var zoneBoundsInWindowPx: Map<DockSide, DockDropZone> = emptyMap()

  /** Host display scale factor, or 1f when it is not positive. */
  fun scaleOrOne(): Float = scaleFactor().takeIf { it > 0f } ?: 1f

  /**
   * Host-window (0,0) in screen pixels, derived from the host outer bounds and
   * [containerSizePx].
   *
   * Returns null when [containerSizePx] is unmeasured, the host window cannot
   * be placed on screen, or the outer bounds are unavailable.
   */
  fun clientOriginPx(): Offset? {
    // An unmeasured container is IntSize.Zero, and the origin cannot be derived from it, so null
    // is returned rather than a wrong origin.
    if (containerSizePx == IntSize.Zero || !host.canPlaceOnScreen) return null
    val outer = outerBoundsPx() ?: return null
    return clientOriginPx(outer, containerSizePx)
  }

  /** Dockable layout region in screen pixels, or null if geometry is not ready. */
  fun layoutScreenRectPx(): Rect? {
    // Null here means geometry is not ready yet, not an empty region; callers should skip rather
    // than use Rect.Zero.
    val origin = clientOriginPx() ?: return null
    return layoutBoundsInWindowPx.translate(origin)
  }

  /**
   * Translates cached zone bounds to screen pixels. When zones are not yet
   * measured, falls back to edge strips derived from the layout region using
   * [zoneWidthPx].
   */
  fun zoneScreenRectsPx(zoneWidthPx: Float): Map<DockSide, DockDropZone>? {
    val origin = clientOriginPx() ?: return null
    // Measured zones win; the edge-strip fallback is used only while the map is still empty.
    return if (zoneBoundsInWindowPx.isNotEmpty()) {
      zoneBoundsInWindowPx.mapValues { (_, z) ->
        z.translate(origin)
      }
    } else {
      // Every DockSide gets a strip, so the fallback map always has all entries, each zoneWidthPx
      // wide along that edge of the layout region in screen pixels.
      val root = layoutBoundsInWindowPx.translate(origin)
      DockSide.entries.associateWith { side ->
        DockDropZone(edgeStripPx(root, side, zoneWidthPx))
      }
    }
  }
}
