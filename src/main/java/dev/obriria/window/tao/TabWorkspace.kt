package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import dev.obriria.window.ExperimentalNucleusApi
import dev.obriria.window.tao.workspace.DragController
import dev.obriria.window.tao.workspace.HostGeometry

/**
 * Parameters are read only on first composition; later changes to them are ignored.
 */
@Composable
@ExperimentalNucleusApi
fun rememberTabWorkspace(
    defaultWindowSize: DpSize = TabWorkspace.DefaultWindowSize,
    captureThumbnails: Boolean = false,
): TabWorkspace = remember {
    // Built once and kept for as long as the caller stays in composition.
    TabWorkspace(defaultWindowSize, captureThumbnails)
}

/**
 * The tab windows of an application: each [TabWindowGroup] is a window with a strip of tabs. A tab
 * dragged along its strip reorders, dropped on another strip moves there, and dropped anywhere
 * else tears off into a new window; its content keeps its state. Show the groups with [TabWindows].
 */
@Stable
@ExperimentalNucleusApi
class TabWorkspace internal constructor(
    private val defaultWindowSize: DpSize,
    /** Whether tabs capture thumbnails of their content for the hover preview. */
    val captureThumbnails: Boolean,
) {
    private val groupList = mutableStateListOf<TabWindowGroup>()
    private val entries = mutableStateMapOf<String, TabEntry>()
    private var nextGroup = 1
    private val tornOff = mutableMapOf<TabWindowGroup, TabEntry>()

    /** The groups, one window each, first opened first. */
    val groups: List<TabWindowGroup> get() = groupList

    /** The strip of each shown group window, in that window's px. */
    internal val stripHosts = mutableMapOf<TaoWindow, HostGeometry>()

    /** Where the live drag would drop its tab. */
    internal var dropPreview: TabDropTarget? by mutableStateOf(null)

    internal var dragPointerScreenPx: Offset? = null

    /** The tab that the live drag carries. */
    internal var dragged: TabEntry? by mutableStateOf(null)
        private set

    private val drags = DragController<Any> {
        dropPreview = null
        dragPointerScreenPx = null
        dragged = null
    }

    /** The live drag when it is a tab carried out of its strip. */
    internal val transferDrag: TabTransferDrag? get() = drags.active as? TabTransferDrag

    internal fun beginDrag(session: Any, entry: TabEntry) {
        drags.begin(session)
        dragged = entry
    }

    internal fun isLiveDrag(session: Any): Boolean = drags.isLive(session)

    internal fun releaseDrag(session: Any) = drags.release(session)

    internal fun entry(id: String): TabEntry? = entries[id]

    internal fun tabsOf(group: TabWindowGroup): List<TabEntry> = group.tabIds.mapNotNull(entries::get)

    /** Opens tab [id] in [group], or in a new group window when null, and selects it. */
    fun open(id: String, title: String, group: TabWindowGroup? = null, content: @Composable TabScope.() -> Unit): TabEntry {
        require(id !in entries) { "Tab $id is already open" }
        val entry = TabEntry(id, title)
        entry.content = content
        entries[id] = entry
        insert(entry, group ?: newGroup(), Int.MAX_VALUE)
        return entry
    }

    /** Closes tab [id]; a group left without tabs closes its window. */
    fun close(id: String) {
        entries.remove(id)?.let(::detach)
    }

    /** Each group's tabs, selection and window placement. */
    fun snapshot(): List<TabGroupSnapshot> =
        groupList.map { TabGroupSnapshot(it.id, it.ids, it.selectedId, it.position, it.size) }

    /** A press on tab [id] in its strip: it is selected and its hover preview hides. */
    internal fun takeInStrip(id: String) {
        entries[id]?.group?.let {
            it.selectedId = id
            it.noteHoverPress(id)
        }
    }

    /** Moves tab [id] into [group] at [index], counted among the group's other tabs, and selects it there. */
    internal fun move(id: String, group: TabWindowGroup, index: Int) {
        val entry = entries[id] ?: return
        detach(entry)
        insert(entry, group, index)
    }

    /**
     * Opens a new group window placed with its first tab under [pointerScreenPx]; [entry] moves
     * into it once the window is [shown], so that its content moves into a composition that is there.
     */
    internal fun tearOff(entry: TabEntry, pointerScreenPx: Offset, scale: Float) {
        val firstTab = entry.group?.slotsInWindowPx?.firstOrNull()?.center ?: Offset.Zero
        val topLeft = (pointerScreenPx - firstTab) / scale
        val group = newGroup()
        group.requestPlacement(DpOffset(topLeft.x.dp, topLeft.y.dp), defaultWindowSize)
        groupList += group
        tornOff[group] = entry
    }

    /** [group]'s window is there: a tab torn off into it moves in, or the group closes if that tab has. */
    internal fun shown(group: TabWindowGroup) {
        val entry = tornOff.remove(group) ?: return
        if (entries[entry.id] === entry) move(entry.id, group, 0) else groupList.remove(group)
    }

    /** The slot a drop at [xInWindowPx] takes in [group]: after each other tab whose centre lies before it. */
    internal fun insertionIndex(group: TabWindowGroup, xInWindowPx: Float, entry: TabEntry): Int =
        group.tabIds.count { it != entry.id && (group.slotInWindowPx(it)?.center?.x ?: Float.POSITIVE_INFINITY) < xInWindowPx }

    /**
     * The strip of a shown group other than [exclude] under the pointer, at the height of the dragged
     * strip ([stripScreenRectPx]) when it is known, and the slot there for [entry].
     */
    internal fun dropTargetAt(
        stripScreenRectPx: Rect?,
        pointerScreenPx: Offset,
        entry: TabEntry,
        exclude: TabWindowGroup?,
    ): TabDropTarget? {
        val probe = Offset(pointerScreenPx.x, stripScreenRectPx?.center?.y ?: pointerScreenPx.y)
        return groupList.firstNotNullOfOrNull { group ->
            val strip = group.takeIf { it !== exclude }?.window?.let(stripHosts::get)?.takeUnless { it.minimized() }
            val origin = strip?.clientOriginPx()
            if (origin == null || probe !in strip.layoutBoundsInWindowPx.translate(origin)) null
            else TabDropTarget(group, insertionIndex(group, probe.x - origin.x, entry))
        }
    }

    private fun newGroup() = TabWindowGroup("group-${nextGroup++}", null, defaultWindowSize)

    private fun insert(entry: TabEntry, group: TabWindowGroup, index: Int) {
        if (group !in groupList) groupList += group
        group.tabIds.add(index.coerceIn(0, group.tabIds.size), entry.id)
        entry.group = group
        group.selectedId = entry.id
    }

    // Takes the tab out of its group; a selected tab hands the selection to its neighbour.
    private fun detach(entry: TabEntry) {
        val group = entry.group ?: return
        val at = group.tabIds.indexOf(entry.id)
        group.tabIds.removeAt(at)
        entry.group = null
        if (group.selectedId == entry.id) group.selectedId = group.tabIds.getOrNull(at.coerceAtMost(group.tabIds.lastIndex))
        if (group.tabIds.isEmpty()) groupList.remove(group)
    }

    companion object {
        /** Size of a new group window. */
        val DefaultWindowSize: DpSize = DpSize(800.dp, 600.dp)
    }
}
