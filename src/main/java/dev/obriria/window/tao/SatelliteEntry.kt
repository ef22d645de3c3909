package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import dev.obriria.window.ExperimentalNucleusApi
import dev.obriria.window.tao.workspace.RelocatableSlot

/**
 * One satellite registered with a [SatelliteWorkspace].
 *
 * @property id Stable identity of the satellite.
 * @property title Display name.
 * @property dockSides The sides this satellite may dock against.
 * @property isFloatable Whether it may leave [SatellitePlacement.Docked].
 * @property isReorderable Whether the UI lets it reorder within a dock group.
 */
@ExperimentalNucleusApi
public class SatelliteEntry(
  public val id: String,
  title: String,
  initialPlacement: SatellitePlacement,
  isOpen: Boolean,
  public val dockSides: Set<DockSide> = DockSide.entries.toSet(),
  public val isFloatable: Boolean = true,
  public val isReorderable: Boolean = true,
) {
  /** Display name. */
  public var title: String by mutableStateOf(title)
    /**
     * Setters are internal so only this module changes the observable state; outside code reads
     * it.
     */
    internal set

  /** Current placement — where the satellite renders. */
  public var placement: SatellitePlacement by mutableStateOf(initialPlacement)
    internal set

  /** Whether the satellite is open; independent of [placement]. */
  public var isOpen: Boolean by mutableStateOf(isOpen)
    internal set

  /** The OS window currently hosting a dock panel. */
  public var dockHost: TaoWindow? by mutableStateOf(null)
    internal set

  /** Whether this satellite is currently [SatellitePlacement.Docked]. Reflects placement only. */
  public val isDocked: Boolean get() = placement is SatellitePlacement.Docked

  /** Whether the satellite is open and has registered content. */
  internal val isShown: Boolean get() = isOpen && content != null

  /**
   * The side the satellite prefers to dock against: the initial docked side, else [DockSide.Right]
   * when allowed, else the first allowed side.
   */
  public var preferredDockSide: DockSide by mutableStateOf(
    (initialPlacement as? SatellitePlacement.Docked)?.side
      ?: if (DockSide.Right in dockSides) DockSide.Right else dockSides.firstOrNull() ?: DockSide.Right,
  )
    internal set

  /**
   * The per-satellite OS-window state a floating window adapter reads and writes. The same
   * instance for the entry's whole lifetime.
   */
  public val windowState: SatelliteWindowState = floatingOf(initialPlacement).let {
    // Built once from the initial floating geometry; later placement changes do not replace this
    // instance.
    SatelliteWindowState(
      size = it.size,
      positioner = it.positioner,
      anchorRect = it.anchorRect,
    )
  }

  /** Last committed floating placement. */
  internal var lastFloating: SatellitePlacement.Floating = floatingOf(initialPlacement)

  /** Remembered docked placement per [DockSide]. */
  internal val dockMemory: MutableMap<DockSide, SatellitePlacement.Docked> =
    (initialPlacement as? SatellitePlacement.Docked)
      ?.let { d -> mutableMapOf(d.side to d) } ?: mutableMapOf()

  /** The satellite's body composition, null until content is registered. */
  internal var content: (@Composable SatelliteScope.() -> Unit)? by mutableStateOf(null)

  /** The satellite's header composition, null when no header is registered. */
  internal var header: (@Composable SatelliteScope.() -> Unit)? by mutableStateOf(null)

  /** The relocatable state slot of the satellite body. */
  internal val stateSlot = RelocatableSlot()

  /** The dock panel's bounds in window px, read when a drag starts from the dock. */
  internal var dockedBoundsInWindowPx: Rect? = null

  /** Size of the dock host's container in px. */
  internal var dockHostContainerSizePx: IntSize? = null

  /**
   * A docked or other non-floating initial placement falls back to default floating geometry, so
   * lastFloating and windowState always have a value.
   */
  private companion object {
    /** The floating geometry carried by [placement], or [SatellitePlacement.Floating]'s defaults otherwise. */
    fun floatingOf(placement: SatellitePlacement): SatellitePlacement.Floating =
      placement as? SatellitePlacement.Floating ?: SatellitePlacement.Floating()
  }
}
