/*
 * Tests TabWorkspace, which puts tabs into groups, each shown as a window with a tab strip, and
 * moves tabs between strips by drag. Geometry tests place groups in bare native windows through
 * shown(), with hand-set strip bounds and slots, then call the drop, drag-session and transfer
 * APIs directly. The last test runs TabWindows in an application, drags with pointer events, and
 * checks that a moved tab keeps its remembered state.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.obriria.window.ExperimentalNucleusApi
import dev.obriria.window.tao.dnd.TaoDragAndDropManager
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.scene.TaoPresentDiagnostics
import dev.obriria.window.tao.workspace.HostGeometry
import dev.obriria.window.tao.workspace.TransferGhostSource
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

@OptIn(ExperimentalNucleusApi::class)
class TabWorkspaceTest {
    private val windows = mutableListOf<TaoWindow>()
    /**
     * Built with the default window size, which the snapshots below expect as each group's size.
     */
    private val workspace = TabWorkspace(TabWorkspace.DefaultWindowSize, false)

    @AfterTest
    fun closeWindows() = windows.forEach { it.requestClose() }

    /**
     * Each later id joins the group the previous open returned, so tabs("a", "b") gives one group
     * of a and b; with no ids the !! throws.
     */
    private fun tabs(vararg ids: String, group: TabWindowGroup? = null): TabWindowGroup {
        var g = group
        ids.forEach { g = workspace.open(it, it.uppercase(), g) {}.group }
        return g!!
    }

    // A group shown in a stand-in window at screen (x, y) whose strip is its top 30 px, with
    // 100 px tabs.
    private fun shown(group: TabWindowGroup, x: Int, y: Int) {
        val window = TaoWindow(NativeTaoBridge.nativeCreateWindow("w", x, y, 400, 300, 0)).also { windows += it }
        group.window = window
        group.slotsInWindowPx = List(group.tabIds.size) { Rect(it * 100f, 0f, it * 100f + 100f, 30f) }
        // The window is registered as a strip host so drop lookups can find the strip under a
        // screen point.
        workspace.stripHosts[window] = HostGeometry(window).apply {
            layoutBoundsInWindowPx = Rect(0f, 0f, 400f, 30f)
            containerSizePx = IntSize(400, 300)
        }
    }

    @Test
    fun aDropTakesTheSlotAfterTheTabCentresBeforeItInTheStripUnderThePointer() {
        val group = tabs("a", "b", "c")
        val other = tabs("d")
        shown(group, 100, 100)
        val d = workspace.entry("d")!!
        // Tab centres sit at 50, 150 and 250; a, the dragged tab, is not counted, so only b and c
        // lie before x 290, giving 2.
        assertEquals(2, workspace.insertionIndex(group, 290f, workspace.entry("a")!!))
        // Screen (220, 110) is window (120, 10), inside the strip; only the centre at 50 lies
        // before 120, so d takes slot 1.
        assertEquals(TabDropTarget(group, 1), workspace.dropTargetAt(null, Offset(220f, 110f), d, other))
        // The dragged strip's height counts, not the pointer's.
        assertEquals(TabDropTarget(group, 3), workspace.dropTargetAt(Rect(300f, 100f, 700f, 130f), Offset(499f, 300f), d, other))
        // At screen y 300 no strip lies under the pointer, so there is no target.
        assertNull(workspace.dropTargetAt(null, Offset(220f, 300f), d, other))
        // With group as the last argument, the same point that gave slot 1 gives no target.
        assertNull(workspace.dropTargetAt(null, Offset(220f, 110f), d, group))
    }

    @Test
    fun aDraggedOnlyTabMovesItsWindowIntoTheStripUnderItAndAStaleReleaseDoesNothing() {
        val group = tabs("a", "b")
        val single = tabs("d")
        shown(group, 100, 100)
        shown(single, 100, 500)
        val d = workspace.entry("d")!!
        val origin = TabDragOrigin.Strip(single.window!!)
        // Starting a second session for d makes this one stale; its end leaves the window at (100,
        // 500).
        val stale = TabWindowDragSession.start(workspace, d, origin, Offset(150f, 510f))!!
        val live = TabWindowDragSession.start(workspace, d, origin, Offset(150f, 510f))!!
        stale.end(Offset(220f, 110f))
        assertTrue(workspace.isLiveDrag(live))
        assertContentEquals(longArrayOf(100, 500, 400, 300), single.window!!.outerBoundsPx())

        live.update(Offset(220f, 110f))
        // The grab was (150 - 100, 510 - 500) = (50, 10) into the window, so a pointer at (220,
        // 110) puts it at (170, 100).
        assertContentEquals(longArrayOf(170, 100, 400, 300), single.window!!.outerBoundsPx())
        assertEquals(TabDropTarget(group, 1), workspace.dropPreview)
        live.end(Offset(220f, 110f))
        // d lands at slot 1 and is selected; the emptied single group is gone, leaving one
        // snapshot.
        assertEquals(listOf(TabGroupSnapshot(group.id, listOf("a", "d", "b"), "d", null, TabWorkspace.DefaultWindowSize)), workspace.snapshot())
        assertNull(workspace.dropPreview)
    }

    @Test
    fun aGroupsOnlyTabDroppedOnItsOwnStripIsNoDrop() {
        val group = tabs("a")
        val other = tabs("b", "c")
        // other gets slots but no window or strip host.
        other.slotsInWindowPx = listOf(Rect(0f, 0f, 100f, 30f), Rect(100f, 0f, 200f, 30f))
        val a = workspace.entry("a")!!
        val drag = TabTransferDrag(workspace, a, TransferGhostSource.None, Size.Zero).also { workspace.beginDrag(it, a) }
        val event = Offset(150f, 10f).let { DragAndDropEvent(DragAndDropTransferAction.Move, it, it) }
        // a is its group's only tab, so a drop on that group is refused.
        assertFalse(TabTransferTarget(workspace, group).onDrop(event))
        // Window x 150 is past b's centre at 50 but not past c's at 150, so a ends up between
        // them.
        assertTrue(TabTransferTarget(workspace, other).onDrop(event))
        drag.end()
        assertEquals(listOf("b", "a", "c"), other.ids)
        assertFalse(group in workspace.groups)
    }

    @Test
    fun aTabDraggedToAnotherWindowsStripMovesThereWithItsStateAndOneDroppedOutsideTearsOff() {
        val counters = mutableMapOf<String, MutableState<Int>>()
        val shownIn = mutableMapOf<String, TaoWindow?>()
        var first: TabWindowGroup? = null
        listOf("a", "b", "c").forEach { id ->
            val g = workspace.open(id, id, if (id == "b") first else null) {
                val n = remember { mutableStateOf(0) }
                val window = LocalTaoWindow.current
                // Records the remembered counter and the hosting window after each composition, so
                // the test can tell whether a moved tab kept the same state object and which
                // window shows it.
                SideEffect {
                    counters[tab.id] = n
                    shownIn[tab.id] = window
                }
            }.group!!
            if (id == "a") first = g
        }
        first!!.selectedId = "a"
        val (left, right) = workspace.groups
        // The left window spans x 0..400 and the right window starts at x 500.
        left.requestPlacement(DpOffset(0.dp, 0.dp), DpSize(400.dp, 300.dp))
        right.requestPlacement(DpOffset(500.dp, 0.dp), DpSize(400.dp, 300.dp))
        testApplication {
            TabWindows(workspace)
            LaunchedEffect(Unit) {
                // Waits until every group's window has presented a frame, so pointer events reach
                // composed strips.
                awaitUntil("windows") { workspace.groups.all { g -> g.window?.let { TaoPresentDiagnostics.lastPresentedPx(it.handle) } != null } }
                counters["a"]!!.value = 5
                val state = counters["a"]
                // x 520 in the left window's px is 20 px into the right window at 500, assuming dp
                // equal to px.
                drag(left.window!!.handle, Offset(50f, 18f), Offset(520f, 18f))
                awaitUntil("move") { left.ids == listOf("b") }
                assertEquals(listOf("a", "c"), right.ids)
                // b now leads the left group and is selected there; a leads the right group and
                // stays selected.
                assertEquals(listOf("b" to "b", "a" to "a"), workspace.snapshot().map { it.tabIds.first() to it.selectedId })
                awaitUntil("moved content") { shownIn["a"] === right.window }
                // The same MutableState instance shows the remembered value survived the move, not
                // just an equal one.
                assertSame(state, counters["a"])
                assertEquals(5, state!!.value)

                // Released over no window, c tears off with the first tab's centre at the pointer.
                val c = counters["c"]
                drag(right.window!!.handle, Offset(200f, 18f), Offset(600f, 900f))
                awaitUntil("tear-off") { workspace.groups.size == 3 && workspace.groups.last().ids == listOf("c") }
                val torn = workspace.groups.last()
                assertEquals(listOf("a"), right.ids)
                // The release at the right window's (600, 900) is screen (1100, 900); the torn-off
                // window sits 80 px left of and 18 px above it.
                assertEquals(DpOffset(1020.dp, 882.dp), torn.position)
                awaitUntil("torn content") { torn.window != null && shownIn["c"] === torn.window }
                assertSame(c, counters["c"])
                exitApplication()
            }
        }
    }

    // Presses a tab at [from], carries it off its strip and releases it at [to], in px of [handle].
    private suspend fun drag(handle: Long, from: Offset, to: Offset) {
        NativeTaoBridge.sendPointer(handle, 1, from.x, from.y, 1, 0)
        // A 10 px shift along the strip, then a 200 px drop below it, carries the tab off the
        // strip.
        NativeTaoBridge.sendPointer(handle, 3, from.x + 10f, from.y, 1, 256)
        NativeTaoBridge.sendPointer(handle, 3, from.x + 10f, from.y + 200f, 1, 256)
        // The transfer must be active before the pointer goes to its target, or the final events
        // would not reach it.
        awaitUntil("transfer") { TaoDragAndDropManager.active != null }
        NativeTaoBridge.sendPointer(handle, 3, to.x, to.y, 1, 256)
        NativeTaoBridge.sendPointer(handle, 2, to.x, to.y, 1, 256)
        awaitUntil("release") { TaoDragAndDropManager.active == null }
    }
}
