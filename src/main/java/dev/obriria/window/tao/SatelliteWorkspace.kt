package dev.obriria.window.tao

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import dev.obriria.window.ExperimentalNucleusApi
import dev.obriria.window.tao.SatellitePlacement.Docked
import dev.obriria.window.tao.SatellitePlacement.Floating
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.v2.pxToDpRect
import dev.obriria.window.tao.workspace.DockDropZone
import dev.obriria.window.tao.workspace.DragController
import dev.obriria.window.tao.workspace.HostGeometry

/** Width of a side's dock band until its splitter moves. */
private val DEFAULT_DOCK_EXTENT = 280.dp

/** Narrowest a splitter makes a dock band. */
private val MIN_DOCK_EXTENT = 80.dp

/** Depth of the drop zone along each side of a host, in dp. */
internal const val DOCK_ZONE_WIDTH_DP = 48f

/**
 * The satellites of an application and the host windows they dock into. Register satellites with
 * [Satellite], give each host window a [DockLayout], and show the floating ones with
 * [SatelliteWindows].
 */
@Stable
@ExperimentalNucleusApi
public class SatelliteWorkspace {
    /**
     * A snapshot state list, so adding or removing a satellite recomposes whatever reads
     * [satellites].
     */
    private val entries = mutableStateListOf<SatelliteEntry>()

    /** The registered satellites, in registration order. */
    public val satellites: List<SatelliteEntry> get() = entries

    /** Joined host windows, first joined first. */
    private val hosts = mutableStateListOf<HostGeometry>()

    /** Extents of the dock bands that a splitter has moved. */
    private val dockExtents = mutableStateMapOf<DockSide, Dp>()

    /** The dock target under the live drag, shown as a hint. */
    internal var zoneHint: DockTarget? by mutableStateOf(null)
        private set

    /** The docked drag whose satellite has left its panel and floats at the pointer. */
    internal var tornOff: DockedDragSession? by mutableStateOf(null)
        private set

    /**
     * Satellites just floated out of a dock, with where they were: their content stays there until
     * their window has composed once, as it cannot move into a window's first composition.
     */
    internal val leaving = mutableStateMapOf<SatelliteEntry, DockTarget>()

    /**
     * The hint and the torn-off session belong to the live drag, so the controller's callback
     * clears both.
     */
    private val drags = DragController<SatelliteDragSession> {
        zoneHint = null
        tornOff = null
    }

    internal val hasHost: Boolean get() = hosts.isNotEmpty()

    private fun entry(id: String) = entries.firstOrNull { it.id == id }

    /**
     * A satellite registered as docked enters the dock order at once; with no host joined yet, its
     * dockHost stays null until [join].
     */
    internal fun register(entry: SatelliteEntry): SatelliteEntry {
        // Ids must be unique because every lookup takes the first entry with the id; a duplicate
        // throws IllegalArgumentException.
        require(entry(entry.id) == null) { "Satellite ${entry.id} is already registered" }
        entries += entry
        (entry.placement as? Docked)?.let { dock(entry, it.side, null, it.index) }
        return entry
    }

    /**
     * Remaining panels keep their indices with a gap; [dockedOn] sorts by index, and the next dock
     * on that side renumbers from 0.
     */
    internal fun unregister(entry: SatelliteEntry) {
        entries.remove(entry)
        leaving.remove(entry)
    }

    /** Makes [window] a dock host; docked satellites without a host go to it. */
    internal fun join(window: TaoWindow) {
        // One geometry per window, so joining the same window twice adds nothing.
        if (dockHostGeometry(window) == null) hosts += HostGeometry(window)
        // Only unhosted docked satellites move here; those already on another host stay there.
        entries.forEach { if (it.isDocked && it.dockHost == null) it.dockHost = window }
    }

    internal fun leave(window: TaoWindow) {
        hosts.removeAll { it.host == window }
        // Satellites of the leaving window go to the earliest joined host still present, or to
        // null until a window joins.
        entries.forEach { if (it.dockHost == window) it.dockHost = hosts.firstOrNull()?.host }
    }

    internal fun dockHostGeometry(host: TaoWindow): HostGeometry? = hosts.firstOrNull { it.host == host }

    /**
     * An unknown id is ignored.
     */
    public fun open(id: String) {
        entry(id)?.isOpen = true
    }

    /**
     * An unknown id is ignored.
     */
    public fun close(id: String) {
        entry(id)?.isOpen = false
    }

    /** Docks satellite [id] on [side], where it was last docked there; a side it may not take is ignored. */
    public fun dock(id: String, side: DockSide) {
        entry(id)?.let { dock(it, side, null, null) }
    }

    /** Floats satellite [id] where it last floated, unless it is not floatable. */
    public fun undock(id: String) {
        val entry = entry(id) ?: return
        // A satellite that is already floating is left as it is.
        if (entry.isDocked && entry.isFloatable) float(entry, entry.lastFloating)
    }

    internal fun dock(entry: SatelliteEntry, target: DockTarget) = dock(entry, target.side, target.host, target.index)

    private fun dock(entry: SatelliteEntry, side: DockSide, host: TaoWindow?, index: Int?) {
        // A side outside dockSides changes nothing, not even a pending entry in [leaving].
        if (side !in entry.dockSides) return
        // Docking again cancels the pending move of its content back to the old panel.
        leaving.remove(entry)
        // The host given wins, then the satellite's current host, then the first one joined.
        entry.dockHost = host ?: entry.dockHost ?: hosts.firstOrNull()?.host
        entry.preferredDockSide = side
        // In before the panel at the index, or where it was last docked on this side, else last.
        val order = dockedOn(entry.dockHost, side).filter { it !== entry }.toMutableList()
        // With 3 other panels, index null and a remembered index of 5, it is clamped to 3 and goes
        // last; an index of 1 puts it second.
        order.add((index ?: entry.dockMemory[side]?.index ?: order.size).coerceIn(0, order.size), entry)
        // Every panel on the side is renumbered 0..n-1, and each index is remembered for that
        // side.
        order.forEachIndexed { i, e -> Docked(side, i).let { e.placement = it; e.dockMemory[side] = it } }
    }

    private fun float(entry: SatelliteEntry, floating: Floating) {
        val docked = entry.placement as? Docked
        val host = entry.dockHost
        // Where it was docked is kept so its content can stay in that panel until its window has
        // composed.
        if (docked != null && host != null) leaving[entry] = DockTarget(host, docked.side, docked.index)
        entry.windowState.size = floating.size
        entry.windowState.positioner = floating.positioner
        entry.windowState.anchorRect = floating.anchorRect
        entry.lastFloating = floating
        entry.placement = floating
        // A null host drops it from every [dockedOn] list.
        entry.dockHost = null
    }

    private fun floatingOf(entry: SatelliteEntry) = entry.windowState.run { Floating(size, positioner, anchorRect) }

    /** Keeps where [entry]'s window floated, for its next undock and for [snapshot]. */
    internal fun recordFloatingPlacement(entry: SatelliteEntry) {
        entry.lastFloating = floatingOf(entry)
        // A docked satellite keeps its Docked placement; only its next undock position changes.
        if (!entry.isDocked) entry.placement = entry.lastFloating
    }

    /** Floats the satellite of [session] at its pinned window position, leaving its panel as a placeholder. */
    internal fun tearOff(session: DockedDragSession) {
        // It floats with its window's current state, so it appears where the pinned window already
        // is.
        tornOff = session
        float(session.entry, floatingOf(session.entry))
    }

    internal fun resizeDock(side: DockSide, by: Dp) {
        // From the default 280 dp, moving by -250 dp gives 30 dp, which is raised to 80 dp.
        dockExtents[side] = (dockExtent(side) + by).coerceAtLeast(MIN_DOCK_EXTENT)
    }

    internal fun dockExtent(side: DockSide): Dp = dockExtents[side] ?: DEFAULT_DOCK_EXTENT

    /** The satellites docked on [side] of [host], in order. */
    internal fun dockedOn(host: TaoWindow?, side: DockSide): List<SatelliteEntry> =
        entries.filter { it.dockHost == host && (it.placement as? Docked)?.side == side }
            .sortedBy { (it.placement as Docked).index }

    internal fun beginDrag(session: SatelliteDragSession) = drags.begin(session)

    internal fun isLiveDrag(session: SatelliteDragSession): Boolean = drags.isLive(session)

    internal fun releaseDrag(session: SatelliteDragSession) = drags.release(session)

    /** What a release of [entry] at [pointerScreenPx] does, also shown as the zone hint. */
    internal fun hover(entry: SatelliteEntry, pointerScreenPx: Offset): TransferDrop =
        dropAt(entry, pointerScreenPx).also { zoneHint = (it as? TransferDrop.Dock)?.target }

    /** Docks into the zone of a shown host under [pointerScreenPx] that [entry] may take, else stays. */
    internal fun dropAt(entry: SatelliteEntry, pointerScreenPx: Offset): TransferDrop {
        // Minimized hosts are skipped; hosts are tried in join order, and the first zone hit wins.
        for (geometry in hosts.filter(SatelliteWorkspaceZoneOfHit)) {
            // Recomputed on every call, because the slots leave out the dragged satellite's own
            // panel.
            geometry.zoneBoundsInWindowPx = zonesOf(geometry, entry)
            // The zone depth is in px: 48 dp at scale 1.5 is 72 px. A host with no screen rects is
            // skipped.
            val zones = geometry.zoneScreenRectsPx(DOCK_ZONE_WIDTH_DP * geometry.scaleOrOne()) ?: continue
            val (side, zone) = zones.entries
                .firstOrNull { (side, zone) -> side in entry.dockSides && pointerScreenPx in zone } ?: continue
            return TransferDrop.Dock(DockTarget(geometry.host, side, zone.slotAt(pointerScreenPx)))
        }
        // No zone of any host matched, so the satellite stays where it is.
        return TransferDrop.Stay
    }

    // A strip along each side, and a slot at the leading edge of each of the side's other panels
    // (empty for one not shown) and after the last shown one, so a slot's index is where [dragged]
    // goes in among them.
    private fun zonesOf(geometry: HostGeometry, dragged: SatelliteEntry): Map<DockSide, DockDropZone> = DockSide.entries.associateWith { side ->
        val strip = edgeStripPx(geometry.layoutBoundsInWindowPx, side, DOCK_ZONE_WIDTH_DP * geometry.scaleOrOne())
        // A panel that is not shown maps to null, which gives it a Rect.Zero slot that contains no
        // point.
        val panels = dockedOn(geometry.host, side).filter { it !== dragged }.map { e -> e.dockedBoundsInWindowPx?.takeIf { e.isShown } }
        // Panel tops 0 and 200 with the last bottom at 400 give edges [0, 200, 400]: three slots,
        // index 2 meaning after the last.
        val edges = panels.map { it?.let { r -> if (side.isVertical) r.top else r.left } } +
            panels.lastOrNull { it != null }?.let { if (side.isVertical) it.bottom else it.right }
        DockDropZone(strip, edges.map {
            when {
                it == null -> Rect.Zero
                // Each slot is a 2 px band centred on the edge, running across the strip's depth.
                side.isVertical -> strip.copy(top = it - 1f, bottom = it + 1f)
                else -> strip.copy(left = it - 1f, right = it + 1f)
            }
        })
    }

    /** Bounds of [entry]'s floating window in screen dp, or null to let the platform place it. */
    internal fun floatingBounds(entry: SatelliteEntry): DpRect? {
        val state = entry.windowState
        // No positioner means the platform places the window.
        val positioner = state.positioner ?: return null
        // Without an anchor rect, the first joined host's outer bounds in dp serve as the anchor.
        val anchor = state.anchorRect
            ?: hosts.firstOrNull()?.let { g -> g.outerBoundsPx()?.let { pxToDpRect(it.asList(), g.scaleOrOne()) } }
            ?: return null
        // The work area of the monitor under the anchor's centre, else the primary one.
        val areas = NativeTaoBridge.nativeMonitors().map { m -> m.primary to pxToDpRect(m.workArea.asList(), m.scaleMilli / 1000f) }
        val c = DpOffset((anchor.left + anchor.right) / 2, (anchor.top + anchor.bottom) / 2)
        // Half-open bounds, so a centre on a shared border belongs to one monitor only.
        val area = areas.firstOrNull { (_, r) -> c.x >= r.left && c.x < r.right && c.y >= r.top && c.y < r.bottom }
            ?: areas.firstOrNull { it.first }
        // The area is null when no monitor contains the centre and none is primary.
        return positioner.place(anchor, state.size, area?.second)
    }

    /** Every satellite's placement and open state, and the dock extents. */
    public fun snapshot(): SatelliteLayoutSnapshot = SatelliteLayoutSnapshot(
        entries.associate { it.id to SatelliteSnapshot(if (it.isDocked) it.placement else floatingOf(it), it.isOpen) },
        dockExtents.toMap(),
    )

    /** Brings back [snapshot]'s layout for the satellites registered now. */
    public fun restore(snapshot: SatelliteLayoutSnapshot) {
        // Sides missing from the snapshot fall back to the default extent.
        dockExtents.clear()
        dockExtents.putAll(snapshot.dockExtents)
        // Docked ones go in by index, so each lands before the ones that follow it.
        for (entry in entries.sortedBy { (snapshot.satellites[it.id]?.placement as? Docked)?.index ?: -1 }) {
            // A satellite absent from the snapshot keeps its current placement and open state.
            val saved = snapshot.satellites[entry.id] ?: continue
            when (val p = saved.placement) {
                is Docked -> dock(entry, p.side, null, p.index)
                is Floating -> float(entry, p)
            }
            entry.isOpen = saved.isOpen
        }
    }
}
