/*
 * Builds a host window's dock layout and keeps the window joined to the satellite workspace while
 * composed. DockLayout reports its bounds into the host's dock geometry and places four bands
 * around the content: Top and Bottom span the full width, and Left and Right sit in the middle row
 * beside the content. Each DockBand merges the workspace's docked entries for its side with panels
 * that are leaving or torn off, then draws them as equal-weight items next to a splitter.
 * DockedPanel wraps each item in a header that acts as a drag handle, above either the satellite's
 * content or a placeholder.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import dev.obriria.window.ExperimentalNucleusApi

/**
 * Lays out a host window's [content] with the workspace's satellites docked on its sides, each
 * side's band resized by [splitter] and each panel wrapped by [panel]. The window is a dock host of
 * [workspace] while this is composed.
 */
@Composable
@ExperimentalNucleusApi
public fun DockLayout(
    workspace: SatelliteWorkspace,
    modifier: Modifier = Modifier,
    splitter: @Composable DockSplitterScope.() -> Unit = ComposableSingletonsDockLayout.DefaultSplitter,
    panel: @Composable SatelliteScope.(@Composable () -> Unit) -> Unit = ComposableSingletonsDockLayout.DefaultPanel,
    content: @Composable () -> Unit,
) {
    // With no window the workspace is not joined, and the bands look up their panels with a null
    // host.
    val window = LocalTaoWindow.current
    // The effect is keyed on both the workspace and the window, so a change to either disposes the
    // previous effect before joining again.
    DisposableEffect(workspace, window) {
        if (window == null) {
            NoOp
        } else {
            workspace.join(window)
            LeaveSatelliteWorkspaceOnDispose(workspace, window)
        }
    }
    // After each layout pass this writes the box's bounds in the window and the root's size into
    // the host's dock geometry, but only when the workspace returns geometry for this window.
    Box(modifier.onGloballyPositioned { c ->
        window?.let(workspace::dockHostGeometry)?.run {
            layoutBoundsInWindowPx = c.boundsInWindow()
            containerSizePx = c.findRootCoordinates().size
        }
    }) {
        Column(Modifier.fillMaxSize()) {
            DockBand(workspace, window, DockSide.Top, splitter, panel)
            Row(Modifier.weight(1f)) {
                DockBand(workspace, window, DockSide.Left, splitter, panel)
                Box(Modifier.weight(1f)) { content() }
                DockBand(workspace, window, DockSide.Right, splitter, panel)
            }
            DockBand(workspace, window, DockSide.Bottom, splitter, panel)
        }
        if (window != null) DockZoneHints(workspace, window)
    }
}

// One side's panels as band items, with the splitter on the band's inner edge.
@Composable
private fun DockBand(
    workspace: SatelliteWorkspace,
    host: TaoWindow?,
    side: DockSide,
    splitter: @Composable DockSplitterScope.() -> Unit = ComposableSingletonsDockLayout.EmptySplitter,
    panel: @Composable SatelliteScope.(content: @Composable () -> Unit) -> Unit = ComposableSingletonsDockLayout.BandPanel,
) {
    // Panels on their way out keep their place: with their content until their window is up, then
    // as a placeholder while a drag carries them.
    val torn = workspace.tornOff?.takeIf { it.host == host && it.entry !in workspace.leaving }
    // Leaving entries on this host and side map to their index, with a null index becoming 0. A
    // torn-off entry docked on this side is added with the index it was dragged from.
    val out = workspace.leaving.filterValues { it.host == host && it.side == side }.mapValues { it.value.index ?: 0 } +
        listOfNotNull(torn?.from?.takeIf { it.side == side }?.let { torn.entry to it.index })
    val entries = workspace.dockedOn(host, side).toMutableList()
    // Entries are inserted in ascending index order, each index capped at the current size. For
    // example, docked [X, Y] plus out entries at 0 and 5 gives [P0, X, Y] and then [P0, X, Y, P5].
    out.entries.sortedBy { it.value }.forEach { (entry, index) -> entries.add(index.coerceAtMost(entries.size), entry) }
    // Hidden entries are filtered out only after insertion, so the indices count them. The torn
    // entry, matched by identity, becomes the placeholder.
    val items = entries.filter { it.isShown }.map { entry ->
        BandItem(entry.id) { DockedPanel(workspace, entry, entry === torn?.entry, panel) }
    }
    // An empty band draws nothing, not even its splitter.
    if (items.isEmpty()) return
    val extent = workspace.dockExtent(side)
    // The scope is remembered per workspace and side, so the splitter's pointerInput keys stay
    // stable across recompositions.
    val splitterScope = remember(workspace, side) { DockSplitterScopeImpl(workspace, side) }
    val band = @Composable {
        if (side.isVertical) {
            Column(Modifier.width(extent).fillMaxHeight()) {
                // Keying by entry id keeps each panel's composition state when panels are inserted
                // or removed around it, and weight(1f) splits the band's length equally.
                items.forEach { key(it.key) { Box(Modifier.weight(1f).fillMaxWidth()) { it.content() } } }
            }
        } else {
            Row(Modifier.height(extent).fillMaxWidth()) {
                items.forEach { key(it.key) { Box(Modifier.weight(1f).fillMaxHeight()) { it.content() } } }
            }
        }
    }
    // The splitter sits on the band's inner edge: after the band for Left and Top, and before it
    // for Right and Bottom.
    if (side == DockSide.Left || side == DockSide.Top) {
        band()
        splitterScope.splitter()
    } else {
        splitterScope.splitter()
        band()
    }
}

// A docked satellite: its header as a drag handle over its content.
@Composable
private fun DockedPanel(
    workspace: SatelliteWorkspace,
    entry: SatelliteEntry,
    placeholder: Boolean,
    panel: @Composable SatelliteScope.(@Composable () -> Unit) -> Unit,
) {
    // The scope is remembered per entry, so the same scope object follows the panel across
    // recompositions.
    val scope = remember(workspace, entry) { SatelliteScopeImpl(workspace, entry, isDocked = true) }
    // The panel's bounds in the window are stored on the entry after each layout pass.
    Box(Modifier.fillMaxSize().onGloballyPositioned { entry.dockedBoundsInWindowPx = it.boundsInWindow() }) {
        scope.panel {
            Column(Modifier.fillMaxSize()) {
                // Only the header box carries the drag-handle modifier, so the body below it does
                // not start drags.
                Box(Modifier.fillMaxWidth().satelliteDragHandle(scope)) {
                    (entry.header ?: ComposableSingletonsSatellite.EmptyHeader)(scope)
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // While a drag carries this panel away, a placeholder surface fills the body
                    // in place of the content.
                    if (placeholder) {
                        DragPreviewSurface(Modifier.fillMaxSize(), isZoneHint = false)
                    } else {
                        // The content is drawn through the entry's stateSlot; when no content is
                        // set, nothing is drawn.
                        entry.stateSlot.Content { entry.content?.invoke(scope) }
                    }
                }
            }
        }
    }
}
