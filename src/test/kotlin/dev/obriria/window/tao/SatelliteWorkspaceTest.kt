/*
 * Exercises SatelliteWorkspace, which keeps panels either docked on a side of a host window or
 * floating in their own windows. Some tests call the workspace directly on a bare native window
 * whose dock geometry is set by hand. Others run an application with Satellite, SatelliteWindows
 * and DockLayout and drive it with sendPointer and sendMoveResize. Windows made through window()
 * are asked to close after each test.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.obriria.window.ExperimentalNucleusApi
import dev.obriria.window.tao.DockSide.Bottom
import dev.obriria.window.tao.DockSide.Left
import dev.obriria.window.tao.DockSide.Right
import dev.obriria.window.tao.SatellitePlacement.Docked
import dev.obriria.window.tao.SatellitePlacement.Floating
import dev.obriria.window.tao.ffi.NativeTaoBridge
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

@OptIn(ExperimentalNucleusApi::class)
class SatelliteWorkspaceTest {
    /**
     * Holds every window made by window(); closeWindows requests each to close after each test so
     * none outlives it.
     */
    private val windows = mutableListOf<TaoWindow>()

    @AfterTest
    fun closeWindows() = windows.forEach { it.requestClose() }

    /**
     * A 1000 x 800 px native window at screen (100, 100); the screen points in the drop tests are
     * measured against this.
     */
    private fun window() = TaoWindow(NativeTaoBridge.nativeCreateWindow("w", 100, 100, 1000, 800, 0)).also { windows += it }

    // A workspace whose host lays out its whole 1000 x 800 px client, which starts at screen (100, 100).
    private fun workspaceWithHost(host: TaoWindow) = SatelliteWorkspace().apply {
        join(host)
        // The geometry is looked up only after join; the !! makes the helper throw if the host has
        // none.
        dockHostGeometry(host)!!.apply {
            layoutBoundsInWindowPx = Rect(0f, 0f, 1000f, 800f)
            containerSizePx = IntSize(1000, 800)
        }
    }

    /**
     * An 800 x 600 dp host at (100, 100); with dp equal to px, its right edge is at 900, so the 12
     * px gap puts a floating satellite at 912.
     */
    private fun hostState() = WindowState(position = WindowPosition(100.dp, 100.dp), size = DpSize(800.dp, 600.dp))

    /**
     * Registers an entry using its id for both leading fields, docked on the right, dockable on
     * every side and floatable unless told otherwise.
     */
    private fun SatelliteWorkspace.add(
        id: String,
        placement: SatellitePlacement = Docked(Right),
        dockSides: Set<DockSide> = DockSide.entries.toSet(),
        isFloatable: Boolean = true,
    ) = register(SatelliteEntry(id, id, placement, true, dockSides, isFloatable))

    @Test
    fun dockUndockAndCloseFollowTheSatellitesRules() {
        val workspace = SatelliteWorkspace()
        val a = workspace.add("a", dockSides = setOf(Right, Bottom))
        val fixed = workspace.add("fixed", isFloatable = false)
        // Left is not among a's dock sides, so a stays on the right at index 0.
        workspace.dock("a", Left)
        assertEquals(Docked(Right, 0), a.placement)
        // fixed cannot float, so undocking leaves it docked, at index 1 after a.
        workspace.undock("fixed")
        assertEquals(Docked(Right, 1), fixed.placement)

        workspace.undock("a")
        assertEquals(Floating(), a.placement)
        workspace.dock("a", Bottom)
        // Docking on Bottom records Bottom as the preferred side.
        assertEquals(Bottom, a.preferredDockSide)
        // Back on the right it takes the place it had there, before the other panel.
        workspace.dock("a", Right)
        assertEquals(listOf(a, fixed), workspace.dockedOn(null, Right))

        // Closing changes only the open flag; the docked placement is kept, as the asserts show.
        workspace.close("a")
        assertFalse(a.isOpen)
        assertTrue(a.isDocked)
    }

    @Test
    fun aDropDocksIntoTheSlotOfTheZoneUnderThePointerOfAShownHost() {
        val host = window()
        val workspace = workspaceWithHost(host)
        // a fills the top half of the right band (window x 720..1000, y 0..400), and b the bottom
        // half.
        val a = workspace.add("a").apply { dockedBoundsInWindowPx = Rect(720f, 0f, 1000f, 400f) }
        workspace.add("b").dockedBoundsInWindowPx = Rect(720f, 400f, 1000f, 800f)
        workspace.satellites.forEach { it.content = {} }
        val floating = workspace.add("c", Floating())
        val rightOnly = workspace.add("d", Floating(), dockSides = setOf(Right))

        // The right strip is screen x 1052..1100; the panels' edges are at screen y 100, 500 and 900.
        assertEquals(TransferDrop.Dock(DockTarget(host, Right, 1)), workspace.dropAt(floating, Offset(1080f, 470f)))
        // A docked panel's slots are counted among the others: at b's top edge, a stays before b.
        assertEquals(TransferDrop.Dock(DockTarget(host, Right, 0)), workspace.dropAt(a, Offset(1080f, 510f)))
        // Screen x 110 is 10 px inside the host's left edge at 100; with no panel docked on the
        // left, the index is null.
        assertEquals(TransferDrop.Dock(DockTarget(host, Left, null)), workspace.dropAt(floating, Offset(110f, 470f)))
        // d may dock only on the right, so the left zone yields Stay.
        assertEquals(TransferDrop.Stay, workspace.dropAt(rightOnly, Offset(110f, 470f)))
        // Screen x 600 is in the middle of the host and in no strip.
        assertEquals(TransferDrop.Stay, workspace.dropAt(floating, Offset(600f, 470f)))

        // Once the host is minimized it no longer counts as shown, so the point that docked c at
        // index 1 now yields Stay.
        host.isMinimized = true
        assertEquals(TransferDrop.Stay, workspace.dropAt(floating, Offset(1080f, 470f)))
    }

    @Test
    fun aSupersededDragsReleaseLeavesTheLiveOne() {
        val host = window()
        val workspace = workspaceWithHost(host)
        val a = workspace.add("a", Floating())
        val b = workspace.add("b", Floating())
        // Both sessions start from floating windows at the same point; the second supersedes the
        // first.
        val first = workspace.createDragSession(a, SatelliteDragOrigin.FloatingWindow(window()), Offset(150f, 150f))!!
        val second = workspace.createDragSession(b, SatelliteDragOrigin.FloatingWindow(window()), Offset(150f, 150f))!!

        // The superseded session's release does not dock a.
        first.end(Offset(1080f, 470f))
        assertFalse(a.isDocked)
        second.update(Offset(1080f, 470f))
        // Cancelling the stale session leaves the hint that the live session's update set.
        first.cancel()
        assertEquals(DockTarget(host, Right, null), workspace.zoneHint)

        second.end(Offset(1080f, 470f))
        // b is alone on the right, so it docks at index 0, and its release clears the hint.
        assertEquals(Docked(Right, 0), b.placement)
        assertSame(host, b.dockHost)
        assertNull(workspace.zoneHint)
    }

    @Test
    fun aDockedPanelDraggedOutFloatsAtThePointer() {
        val workspace = SatelliteWorkspace()
        val hostState = hostState()
        testApplication {
            workspace.Satellite("a", "A") {}
            SatelliteWindows(workspace)
            DecoratedWindow(onCloseRequest = ::exitApplication, state = hostState) {
                DockLayout(workspace) {}
                LaunchedEffect(Unit) {
                    val a = workspace.satellites.single()
                    awaitUntil("panel") { a.dockedBoundsInWindowPx != null && a.header != null }
                    // The right band is x 520..800 of the client at screen (100, 100); its header is on top.
                    val handle = window.handle
                    // The first event lands on the header at client (700, 10); the next two carry
                    // the pointer to (300, 200), well outside the right band, which tears the
                    // panel off.
                    NativeTaoBridge.sendPointer(handle, 1, 700f, 10f, 1, 0)
                    NativeTaoBridge.sendPointer(handle, 0, 650f, 30f, 1, 256)
                    NativeTaoBridge.sendPointer(handle, 0, 300f, 200f, 1, 256)
                    awaitUntil("torn off") { !a.isDocked }
                    // Sent at the same point as the last move; tornOff clears once the drag is
                    // handled.
                    NativeTaoBridge.sendPointer(handle, 2, 300f, 200f, 1, 256)
                    awaitUntil("drag ended") { workspace.tornOff == null }
                    // The grab was 180 px into the panel and 10 px down.
                    awaitUntil("window at the pointer") {
                        // The pointer ends at client (300, 200), which is screen (400, 300); less
                        // the grab offset (180, 10), that puts the window at (220, 290).
                        TaoWindow.open.any { it.outerBoundsPx()?.take(2) == listOf(220L, 290L) }
                    }
                    exitApplication()
                }
            }
        }
    }

    @Test
    fun aFloatingWindowsPlacementIsRecordedWhenItCloses() {
        val workspace = SatelliteWorkspace()
        val hostState = hostState()
        testApplication {
            workspace.Satellite("a", "A", Floating()) {}
            SatelliteWindows(workspace)
            DecoratedWindow(onCloseRequest = ::exitApplication, state = hostState) {
                DockLayout(workspace) {}
            }
            LaunchedEffect(Unit) {
                val a = workspace.satellites.single()
                lateinit var satellite: TaoWindow
                awaitUntil("satellite window") {
                    // The satellite window is found by its native title, A, as given to Satellite.
                    TaoWindow.open.firstOrNull { NativeTaoBridge.nativeTitle(it.handle) == "A" }?.also { satellite = it } != null
                }
                // The default gap of 12 px to the right of the host.
                assertEquals(listOf(912L, 100L), satellite.outerBoundsPx()?.take(2))
                // Moves the satellite to (40, 60) at 300 x 200; the state's size shows when it has
                // caught up.
                NativeTaoBridge.sendMoveResize(satellite.handle, 40, 60, 300, 200)
                awaitUntil("moved") { a.windowState.size == DpSize(300.dp, 200.dp) }
                workspace.close("a")
                awaitUntil("closed") { !NativeTaoBridge.nativeIsAlive(satellite.handle) }
                // The recorded floating placement anchors at the last position with a zero size.
                assertEquals(DpRect(DpOffset(40.dp, 60.dp), DpSize.Zero), a.lastFloating.anchorRect)
                assertEquals(a.lastFloating, a.placement)
                exitApplication()
            }
        }
    }

    @Test
    fun restoreBringsBackASnapshot() {
        val host = window()
        val workspace = workspaceWithHost(host)
        workspace.add("a")
        workspace.add("b", Floating(size = DpSize(300.dp, 200.dp)))
        workspace.add("c", Docked(Left))
        // The right dock is set to 20 dp before the snapshot, so a later resize must be undone
        // too.
        workspace.resizeDock(Right, 20.dp)
        val saved = workspace.snapshot()

        workspace.undock("a")
        workspace.dock("b", Right)
        workspace.dock("c", Right)
        workspace.close("c")
        workspace.resizeDock(Right, 50.dp)
        workspace.restore(saved)

        // Equality of the snapshots shows restore undid every change since: a undocked, b and c
        // moved right, c closed, and the right dock widened to 50 dp.
        assertEquals(saved, workspace.snapshot())
    }
}
