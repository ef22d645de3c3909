package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset
import dev.obriria.window.ExperimentalNucleusApi

/**
 * A live drag of one satellite: feed positions with update, then finish with end or drop it with
 * cancel.
 */
@ExperimentalNucleusApi
public interface SatelliteDragSession {

  /** Feeds the session a live pointer position. */
  public fun update(pointerScreenPx: Offset)

  /** Finishes the session at [pointerScreenPx]. */
  public fun end(pointerScreenPx: Offset)

  /** Releases the workspace's drag claim. */
  public fun cancel()
}
