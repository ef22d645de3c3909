package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/**
 * Where a satellite drag starts: a floating OS window moved whole, or a panel docked in a host
 * window's client area.
 */
@ExperimentalNucleusApi
public sealed interface SatelliteDragOrigin {

  /**
   * A [TaoWindow] whose whole OS window a drag moves along.
   *
   * @property outerBoundsPx Returns the window bounds as `[x, y, width, height]`, or `null`
   *   if they cannot be read — the same contract as [TaoWindow.outerBoundsPx].
   * @property move Repositions the OS window — the same contract as
   *   [TaoWindow.setOuterPositionPx].
   */
  public class FloatingWindow internal constructor(
    public val window: TaoWindow,
    internal val outerBoundsPx: () -> LongArray?,
    internal val move: (x: Int, y: Int) -> Unit,
  ) : SatelliteDragOrigin {

    /**
     * Binds the bounds reader and mover straight to the window, so the drag reads and moves that
     * same OS window.
     */
    public constructor(
      window: TaoWindow,
    ) : this(
      window = window,
      outerBoundsPx = window::outerBoundsPx,
      move = window::setOuterPositionPx,
    )
  }

  /**
   * Satellite content docked in [host], dragged out as a panel.
   *
   * @property host The window whose client area holds the docked content.
   */
  public class DockedPanel(public val host: TaoWindow) : SatelliteDragOrigin
}
