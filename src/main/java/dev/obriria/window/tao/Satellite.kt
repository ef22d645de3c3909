package dev.obriria.window.tao

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.size
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.obriria.window.ExperimentalNucleusApi
import dev.obriria.window.TitleBar
import kotlinx.coroutines.launch

/**
 * Registers satellite [id] with this workspace while composed: [header] is its title row, a drag
 * handle, and [content] its body, shown docked in a host's [DockLayout] or in its own window by
 * [SatelliteWindows]. The other arguments are read on first composition only.
 */
@Composable
@ExperimentalNucleusApi
public fun SatelliteWorkspace.Satellite(
    id: String,
    title: String,
    placement: SatellitePlacement = SatellitePlacement.Docked(DockSide.Right),
    isOpen: Boolean = true,
    dockSides: Set<DockSide> = DockSide.entries.toSet(),
    isFloatable: Boolean = true,
    header: @Composable SatelliteScope.() -> Unit = ComposableSingletonsSatellite.DefaultHeader,
    content: @Composable SatelliteScope.() -> Unit,
) {
    // Registered once per workspace and id, so later changes to placement, isOpen, dockSides or
    // isFloatable are ignored.
    val entry = remember(this, id) {
        register(SatelliteEntry(id, title, placement, isOpen, dockSides, isFloatable))
    }
    // Title, header and content are updated after each successful composition, unlike the
    // arguments fixed at registration.
    SideEffect {
        entry.title = title
        entry.header = header
        entry.content = content
    }
    // Unregisters when this leaves composition or the entry changes.
    DisposableEffect(entry) { SatelliteUnregisterEffect(this@Satellite, entry) }
}

/**
 * Shows the open floating satellites of [workspace] as windows beside its first host, each with a
 * title bar of the satellite's header and [caption], its body wrapped by [frame].
 */
@Composable
@ExperimentalNucleusApi
public fun ApplicationScope.SatelliteWindows(
    workspace: SatelliteWorkspace,
    caption: @Composable SatelliteScope.() -> Unit = ComposableSingletonsSatellite.EmptyHeader,
    frame: @Composable TaoDecoratedWindowScope.(@Composable () -> Unit) -> Unit = ComposableSingletonsSatellite.PassThroughFrame,
) {
    // Without a host there is nothing to place them beside yet.
    if (!workspace.hasHost) return
    // Docked entries show in a DockLayout instead. Each window is keyed by id, so it keeps its
    // state when others open or close.
    for (entry in workspace.satellites) {
        if (entry.isShown && !entry.isDocked) key(entry.id) { SatelliteWindow(workspace, entry, caption, frame) }
    }
}

@Composable
private fun ApplicationScope.SatelliteWindow(
    workspace: SatelliteWorkspace,
    entry: SatelliteEntry,
    caption: @Composable SatelliteScope.() -> Unit,
    frame: @Composable TaoDecoratedWindowScope.(@Composable () -> Unit) -> Unit,
) {
    val placed = entry.windowState
    // The state is made once. It starts at the workspace's floating bounds, or, when there are
    // none, at the platform's default position with the stored size.
    val state = remember { WindowState().apply { placeAt(workspace.floatingBounds(entry), placed.size) } }
    // Where the user moves or sizes the window is kept, and the window follows drags and restores,
    // but not the echo of its own moves: a late echo would pull it back.
    LaunchedEffect(state) {
        // Holds the bounds produced by this window's own last move or resize, so the second
        // collector can skip that echo.
        var echo: DpRect? = null
        launch {
            snapshotFlow { state.position to state.size }.collect { (position, size) ->
                placed.size = size
                if (position is WindowPosition.Absolute) placed.pinAt(DpOffset(position.x, position.y))
                echo = workspace.floatingBounds(entry)
            }
        }
        // Only bounds that differ from the last echo are applied, such as a new pin from a drag or
        // a restore.
        snapshotFlow { workspace.floatingBounds(entry) }.collect { if (it != echo) state.placeAt(it, placed.size) }
    }
    DisposableEffect(workspace, entry) { SatelliteRecordPlacementEffect(workspace, entry) }
    // Null until the window is composed; the scope reads the window from here.
    val floatingWindow = remember { mutableStateOf<TaoWindow?>(null) }
    val scope = remember(workspace, entry) {
        SatelliteScopeImpl(workspace, entry, isDocked = false) { floatingWindow.value }
    }
    // rememberUpdatedState lets the title bar read the newest header and caption without
    // rebuilding the scope.
    val currentHeader = rememberUpdatedState(entry.header ?: ComposableSingletonsSatellite.EmptyHeader)
    val currentCaption = rememberUpdatedState(caption)
    DecoratedWindow(
        onCloseRequest = { workspace.close(entry.id) },
        state = state,
        title = entry.title,
        minimizable = false,
        maximizable = false,
    ) {
        // Composed once: the content may move in now.
        SideEffect { workspace.leaving.remove(entry) }
        // Publishes the window for the scope; the returned effect runs when this window goes.
        DisposableEffect(window) {
            floatingWindow.value = window
            SatelliteClearFloatingWindowEffect(this@DecoratedWindow, floatingWindow)
        }
        frame {
            Column(Modifier.fillMaxSize()) {
                this@DecoratedWindow.TitleBar { windowState ->
                    // While a drag from the dock carries this window, its header is no handle of its own.
                    val carried = workspace.tornOff?.entry === entry
                    SatelliteTitleBarContent(windowState, carried, scope, currentHeader, currentCaption)
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Content stays out while the entry is still leaving its dock, so it is never
                    // composed in both places at once.
                    if (entry !in workspace.leaving) entry.stateSlot.Content { entry.content?.invoke(scope) }
                }
            }
        }
    }
}

private fun WindowState.placeAt(bounds: DpRect?, fallback: DpSize) {
    // With no bounds the platform picks the position and the fallback size is used.
    position = bounds?.let { WindowPosition(it.left, it.top) } ?: WindowPosition.PlatformDefault
    size = bounds?.size ?: fallback
}
