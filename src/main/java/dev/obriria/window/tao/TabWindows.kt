package dev.obriria.window.tao

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.obriria.window.ExperimentalNucleusApi

/**
 * Shows each group of [workspace] as a window: its tab strip over the selected tab's content. Every
 * open tab stays composed, so its content keeps its state while another tab is shown and when it
 * moves to another window. With [hoverPreview], resting on a tab shows its preview card. Closing a
 * window closes its tabs.
 */
@Composable
@ExperimentalNucleusApi
fun ApplicationScope.TabWindows(workspace: TabWorkspace, hoverPreview: TabHoverPreview? = null) {
    for (group in workspace.groups) key(group) {
        // Remembered per group; the window opens at the group's position, else wherever the
        // platform puts it.
        val state = remember {
            WindowState(position = group.position?.let { WindowPosition(it.x, it.y) } ?: WindowPosition.PlatformDefault, size = group.size)
        }
        // A requested placement reaches the window, and the window's own moves come back to the group.
        LaunchedEffect(group.placementRevision) {
            // A bump of placementRevision applies the group's placement again; a null position
            // leaves the window where it is.
            group.position?.let { state.position = WindowPosition(it.x, it.y) }
            state.size = group.size
        }
        LaunchedEffect(state) {
            // Only absolute positions are stored, so a platform-placed window leaves the group's
            // position unchanged.
            snapshotFlow { state.position to state.size }.collect { (position, size) ->
                if (position is WindowPosition.Absolute) group.position = DpOffset(position.x, position.y)
                group.size = size
            }
        }
        val selected = group.selectedId?.let(workspace::entry)
        DecoratedWindow(
            onCloseRequest = { workspace.tabsOf(group).forEach { workspace.close(it.id) } },
            state = state,
            title = selected?.title,
            nativePopupLayers = hoverPreview?.nativeLayer == true,
        ) {
            DisposableEffect(window) {
                // A tab moved into this group finds its window here.
                group.window = window
                workspace.shown(group)
                // Cleared only if no newer window has taken the group since.
                onDispose { if (group.window === window) group.window = null }
            }
            TabStrip(workspace, group, window, hoverPreview)
            val recorded = rememberGraphicsLayer()
            val capture = if (workspace.captureThumbnails) {
                Modifier.drawWithContent {
                    // The content is recorded into the layer and then drawn from it, so the
                    // thumbnail and the screen show the same pixels.
                    recorded.record { this@drawWithContent.drawContent() }
                    drawLayer(recorded)
                }
            } else {
                Modifier
            }
            // Fills the height below the strip.
            Box(Modifier.fillMaxWidth().weight(1f).then(capture)) {
                for (tab in workspace.tabsOf(group)) key(tab.id) {
                    val scope = remember(tab) { object : TabScope { override val tab = tab } }
                    // Only the selected tab is placed.
                    Box(Modifier.fillMaxSize().layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // Tabs that are not selected are still measured but not placed, so their
                        // content stays composed and keeps its state.
                        layout(placeable.width, placeable.height) { if (tab.isSelected) placeable.place(0, 0) }
                    }) {
                        tab.stateSlot.Content { tab.content?.invoke(scope) }
                    }
                }
            }
            if (workspace.captureThumbnails && selected != null) {
                // Only the selected tab gets a thumbnail, from the layer recorded above.
                settleTabThumbnail(selected, recorded)
            }
        }
    }
}
