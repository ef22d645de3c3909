/*
 * Composes a tab group's strip in a window and turns pointer input on its tabs into selection,
 * sliding or transfer drags. While composed, the strip registers a HostGeometry for its window in
 * the workspace's stripHosts, and keeps that geometry's container size and laid-out bounds current
 * so drops and carries can be tested against it. Each tab writes its window-space bounds into the
 * group's slot list by index, and drags and drop placement read those slots. When the workspace's
 * drop preview names this group, the dragged tab is left out and a half-transparent ghost is drawn
 * at the preview index instead. Resting on a tab shows the optional preview card after that
 * preview's delay.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.Popup
import androidx.compose.ui.zIndex
import dev.obriria.window.tao.workspace.GrabCoordinates
import dev.obriria.window.tao.workspace.HostGeometry
import dev.obriria.window.tao.workspace.ScreenDragPointerHandler
import dev.obriria.window.tao.workspace.TransferGhostSource
import dev.obriria.window.tao.workspace.transferDragHandle
import kotlinx.coroutines.delay

/**
 * Every tab slot has this width, and the drop ghost uses it too, so a ghost takes exactly one
 * slot.
 */
private val TabWidth = 160.dp
private val StripHeight = 36.dp
private val StripColor = Color(0xFFE4E6EB)
private val Accent = Color(0xFF3B78E7)

/**
 * A group's tab strip in [window]: a tab pressed is selected, dragged slides along the strip and
 * dragged off it is carried out as a transfer; a group's only tab moves its whole window. The strip
 * takes dropped tabs and shows where one would land.
 */
@Composable
internal fun TabStrip(workspace: TabWorkspace, group: TabWindowGroup, window: TaoWindow, hoverPreview: TabHoverPreview?) {
    val geometry = remember(window) { HostGeometry(window) }
    // Keyed on the geometry, which is remembered per window, so a new window replaces the entry
    // and leaving composition removes it; while no entry exists, TabStripCarry.leftTheStrip treats
    // any pointer as off the strip.
    DisposableEffect(geometry) {
        workspace.stripHosts[window] = geometry
        onDispose { workspace.stripHosts.remove(window) }
    }
    // Read on every composition, so the geometry follows the window's container size.
    geometry.containerSizePx = LocalWindowInfo.current.containerSize
    val scope = rememberCoroutineScope()
    // The motion's animations run in this strip's composition scope, so they are cancelled when
    // the strip leaves composition.
    val motion = remember(scope) { TabStripMotion(scope) }
    val target = remember(group) { TabTransferTarget(workspace, group) }
    val tabs = workspace.tabsOf(group)
    val dragged = workspace.dragged
    // The ghost appears only while the drop preview points at this group and a tab is being
    // dragged, which is what makes the dragged!! below non-null.
    val ghost = workspace.dropPreview?.takeIf { it.group === group && dragged != null }
        ?.let { TabDropGhost(it.index, TabWidth, dragged!!.title) }
    // While a drop would land here, the dragged tab's place is the ghost's.
    val shown = if (ghost != null) tabs.filter { it !== dragged } else tabs
    // Records the row's window bounds for drop testing, and accepts platform drag and drop only
    // while the workspace has a transfer drag.
    Row(
        Modifier.fillMaxWidth().height(StripHeight).background(StripColor)
            .onGloballyPositioned { geometry.layoutBoundsInWindowPx = it.boundsInWindow() }
            .dragAndDropTarget(shouldStartDragAndDrop = { workspace.transferDrag != null }, target = target),
    ) {
        // The ghost goes before the shown tab at its index: with shown tabs A, B, C and index 1,
        // the row draws A, ghost, B, C.
        shown.forEachIndexed { i, tab ->
            if (ghost?.index == i) DropGhost(ghost)
            // Keying by id keeps each tab's remembered state with its tab when the order changes;
            // "only" counts all tabs, including a dragged one.
            key(tab.id) { Tab(workspace, group, tab, window, motion, tabs.size == 1, hoverPreview) }
        }
        // An index at or past the end puts the ghost after the last tab, e.g. index 3 with three
        // shown tabs.
        if (ghost != null && ghost.index >= shown.size) DropGhost(ghost)
    }
}

@Composable
private fun DropGhost(ghost: TabDropGhost) {
    BasicText(ghost.title, Modifier.width(ghost.width).fillMaxHeight().alpha(0.5f).background(Color.White).padding(12.dp, 8.dp), maxLines = 1)
}

@Composable
private fun Tab(
    workspace: TabWorkspace,
    group: TabWindowGroup,
    tab: TabEntry,
    window: TaoWindow,
    motion: TabStripMotion,
    only: Boolean,
    hoverPreview: TabHoverPreview?,
) {
    // Set from the tab box's layout callback and read by the window-drag pointer handler.
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val handle = if (only) {
        val containerSize = LocalWindowInfo.current.containerSize
        // Kept as updated state so the pointer handler, restarted only when the window or
        // container size changes, still starts the drag with the current workspace and tab.
        val begin = rememberUpdatedState { host: TaoWindow, pointer: Offset ->
            TabWindowDragSession.start(workspace, tab, TabDragOrigin.Strip(host), pointer)
        }
        Modifier.pointerInput(window, containerSize, ScreenDragPointerHandler(window, containerSize, coordinates, begin))
    } else {
        val grab = remember { GrabCoordinates() }
        // Rebuilt when the tab or motion changes; it reads the grab coordinates lazily, at the
        // time it needs them.
        val gesture = remember(tab, motion) { TabStripTransferGesture(workspace, motion, tab) { grab.coordinates } }
        // The ghost is taken from the tab's recorded slot, or from Rect.Zero if none is recorded
        // yet, and the new drag is registered with the workspace before it is returned.
        val begin = {
            val slot = group.slotInWindowPx(tab.id) ?: Rect.Zero
            TabTransferDrag(workspace, tab, TransferGhostSource.Region(slot.roundToIntRect()), slot.size)
                .also { workspace.beginDrag(it, tab) }
        }
        Modifier.transferDragHandle(tab.id, window, grab, begin, Accent, rememberTextMeasurer(), gesture)
    }
    // The box keeps the slot; only the tab drawn in it slides.
    Box(
        Modifier.width(TabWidth).fillMaxHeight().zIndex(if (motion.isMoving(tab.id)) 1f else 0f)
            .onGloballyPositioned {
                coordinates.value = it
                // Runs on every relayout, so the group's slot for this tab follows sliding and
                // resizing.
                recordSlot(group, tab.id, it.boundsInWindow())
            }
            .onPointerEvent(PointerEventType.Enter) {
                group.noteHoverEnter(tab.id)
                // A thumbnail is requested only on entering the selected tab, because only the
                // selected tab's content is placed to be recorded.
                if (workspace.captureThumbnails && tab.isSelected) tab.requestThumbnail()
            }
            .onPointerEvent(PointerEventType.Exit) { group.noteHoverExit(tab.id) }
            .then(handle),
    ) {
        BasicText(
            tab.title,
            Modifier.fillMaxSize().graphicsLayer { translationX = motion.offsetOf(tab.id) }
                .background(if (tab.isSelected) Color.White else StripColor).padding(12.dp, 8.dp),
            maxLines = 1,
        )
        // The popup leaves composition as soon as the tab stops being the hovered one, hover is
        // blocked, or a drag starts, which also cancels its pending delay.
        if (hoverPreview != null && group.hoveredId == tab.id && !group.hoverBlocked && workspace.dragged == null) {
            HoverPreviewPopup(tab, hoverPreview)
        }
    }
}

// Shows [preview]'s card for [tab] once the pointer has rested for its delay.
@Composable
private fun HoverPreviewPopup(tab: TabEntry, preview: TabHoverPreview) {
    var shown by remember { mutableStateOf(false) }
    // Runs once each time the popup enters composition, so each new hover waits the full delay
    // again.
    LaunchedEffect(Unit) {
        delay(preview.delay)
        shown = true
    }
    if (!shown) return
    // The preview's dp offset is converted to whole pixels at the current density.
    val offset = with(LocalDensity.current) { IntOffset(preview.offset.x.roundToPx(), preview.offset.y.roundToPx()) }
    val scope = remember(tab) { object : TabHoverPreviewScope { override val tab = tab } }
    Popup(offset = offset) { preview.content(scope) }
}

// Keeps [bounds] as the slot of tab [id] at its index in the group.
private fun recordSlot(group: TabWindowGroup, id: String, bounds: Rect) {
    // A tab id that is not in the group is ignored.
    val index = group.tabIds.indexOf(id)
    if (index < 0) return
    val slots = group.slotsInWindowPx
    // Rebuilds the list at the current tab count and replaces only this index: with three ids, two
    // old slots and index 0, the result is [bounds, old slot 1, Rect.Zero].
    group.slotsInWindowPx = List(group.tabIds.size) { if (it == index) bounds else slots.getOrNull(it) ?: Rect.Zero }
}
