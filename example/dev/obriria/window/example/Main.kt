/*
 * Runs a demo application with several native windows. The first is a main window with a docked
 * and a floating satellite panel around its content. The others are a window driven by v2 state
 * requests, a drop-target window and two groups of tab windows. The satellites are registered on
 * the shared workspace before SatelliteWindows and DockLayout are given it. The main window's chip
 * is dragged through a transfer-drag handle, and ending that drag sets the file-level chipMoved
 * flag. MainContent reads that flag to hide the chip and DropWindow reads it to draw the chip.
 */
@file:OptIn(ExperimentalNucleusApi::class)

package dev.obriria.window.example

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.WindowPosition
import dev.obriria.window.tao.TabHoverPreview
import dev.obriria.window.tao.TabScope
import dev.obriria.window.tao.TabWindowGroup
import dev.obriria.window.tao.TabWindows
import dev.obriria.window.tao.TaoDecoratedWindowScope
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.rememberTabWorkspace
import dev.obriria.window.tao.workspace.GrabCoordinates
import dev.obriria.window.tao.workspace.TransferDrag
import dev.obriria.window.tao.workspace.TransferGhostSource
import dev.obriria.window.tao.workspace.transferDragHandle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import dev.obriria.window.ExperimentalNucleusApi
import dev.obriria.window.TitleBar
import dev.obriria.window.WindowScaffold
import dev.obriria.window.tao.ApplicationScope
import dev.obriria.window.tao.DecoratedDialog
import dev.obriria.window.tao.DecoratedWindow
import dev.obriria.window.tao.DockLayout
import dev.obriria.window.tao.DockSide
import dev.obriria.window.tao.Satellite
import dev.obriria.window.tao.SatellitePlacement
import dev.obriria.window.tao.SatelliteWindows
import dev.obriria.window.tao.SatelliteWorkspace
import dev.obriria.window.tao.application
import dev.obriria.window.tao.v2.WindowBoundsProvider
import dev.obriria.window.tao.v2.WindowPositionProvider
import dev.obriria.window.tao.v2.WindowSizeProvider
import dev.obriria.window.tao.v2.rememberDialogState
import dev.obriria.window.tao.v2.rememberWindowState as rememberV2WindowState

fun main() = application {
    // remember keeps one SatelliteWorkspace across recompositions, so the satellite registrations,
    // the satellite windows and the dock layout all work on the same instance.
    val workspace = remember { SatelliteWorkspace() }
    // The two satellites differ only in placement: one is docked to the right side and the other
    // floats.
    workspace.Satellite("inspector", "Inspector", SatellitePlacement.Docked(DockSide.Right)) { BasicText("Inspector", Modifier.padding(8.dp)) }
    workspace.Satellite("palette", "Palette", SatellitePlacement.Floating()) { BasicText("Palette", Modifier.padding(8.dp)) }
    SatelliteWindows(workspace)
    // Only this window ends the application when closed; the other windows pass empty close
    // handlers, so their close requests are ignored.
    DecoratedWindow(
        onCloseRequest = ::exitApplication,
        state = rememberWindowState(size = DpSize(720.dp, 520.dp)),
        title = "Example",
    ) {
        WindowScaffold(titleBar = {
            TitleBar { BasicText("Example", Modifier.align(Alignment.CenterHorizontally)) }
        }) {
            // The application scope is handed down because DecoratedDialog, which MainContent
            // opens, is an extension on ApplicationScope.
            DockLayout(workspace, Modifier.fillMaxSize()) { MainContent(this@application) }
        }
    }
    // Each of these composes its own native window beside the main one.
    V2Window()
    DropWindow()
    TabsExample()
}

/** Whether the chip was dropped into the second window. */
private var chipMoved by mutableStateOf(false)

/**
 * A chip that starts a transfer drag; the drag's description is built from the chip's bounds
 * recorded in grab, which fall back to Rect.Zero when nothing has been recorded.
 */
@Composable
private fun Chip(window: TaoWindow) {
    val grab = remember { GrabCoordinates() }
    val measurer = rememberTextMeasurer()
    // The lambda builds the TransferDrag: end() is the only place that sets chipMoved, and
    // cancel() leaves the chip where it was.
    val handle = Modifier.transferDragHandle("chip", window, grab, {
        val bounds = grab.coordinates?.boundsInWindow() ?: Rect.Zero
        object : TransferDrag {
            override val title = "Chip"
            /**
             * roundToIntRect rounds each edge on its own, e.g. bounds (10.4, 20.6, 110.4, 60.6)
             * become (10, 21, 110, 61).
             */
            override val ghostSource = TransferGhostSource.Region(bounds.roundToIntRect())
            override val ghostSizePx = bounds.size
            /**
             * Setting the shared flag recomposes both windows: the main row drops the chip and the
             * drop window draws it.
             */
            override fun end() { chipMoved = true }
            override fun cancel() {}
        }
    }, Color(0xFF2E7D32), measurer)
    BasicText("Drag me", handle.background(Color(0xFF2E7D32)).padding(12.dp, 8.dp), style = TextStyle(color = Color.White))
}

/**
 * A small window placed to the right whose only content reflects chipMoved.
 */
@Composable
private fun ApplicationScope.DropWindow() {
    DecoratedWindow(
        onCloseRequest = {},
        state = rememberWindowState(position = WindowPosition(1200.dp, 64.dp), size = DpSize(360.dp, 200.dp)),
        title = "Drop here",
    ) {
        // The target accepts every drop and every session ({ true }) but changes nothing itself;
        // what the window shows comes from chipMoved alone.
        val target = remember { object : DragAndDropTarget { override fun onDrop(event: DragAndDropEvent) = true } }
        Box(
            Modifier.fillMaxSize().background(Color.White).padding(16.dp).border(2.dp, Color.Gray).dragAndDropTarget({ true }, target),
            contentAlignment = Alignment.Center,
        ) {
            if (chipMoved) {
                BasicText("Chip", Modifier.background(Color(0xFF2E7D32)).padding(12.dp, 8.dp), style = TextStyle(color = Color.White))
            } else {
                BasicText("Drop the chip here")
            }
        }
    }
}

/**
 * Opens two tab-window groups once, then hands the workspace to TabWindows for display.
 */
@Composable
private fun ApplicationScope.TabsExample() {
    val tabs = rememberTabWorkspace(captureThumbnails = true)
    // Keyed on Unit, so the tabs are opened once when first composed, not again on recomposition.
    LaunchedEffect(Unit) {
        // Each tab's content remembers its own counter n and labels it with the tab's title.
        val counter: @Composable TabScope.() -> Unit = {
            var n by remember { mutableStateOf(0) }
            BasicText("${tab.title}: $n (click)", Modifier.clickable { n++ }.padding(16.dp))
        }
        // With i = 0 the group gets One, Two and Three and is placed at x = 64 dp. With i = 1 it
        // gets Four and Five at x = 64 + 480 = 544 dp. Both are at y = 640 dp and 420 dp wide, so
        // there is a 60 dp gap between them.
        for ((i, names) in listOf(listOf("One", "Two", "Three"), listOf("Four", "Five")).withIndex()) {
            var group: TabWindowGroup? = null
            // The first open gets a null group; each later one passes the group the previous open
            // returned, chaining a list's names into one group.
            names.forEach { group = tabs.open(it, it, group, counter).group }
            group?.requestPlacement(DpOffset((64 + 480 * i).dp, 640.dp), DpSize(420.dp, 220.dp))
        }
    }
    TabWindows(tabs, hoverPreview = TabHoverPreview.Default)
}

/**
 * Padding before the background leaves an unpainted 8 dp gap on the end side; the inner 12 x 8 dp
 * padding lies inside the clickable, painted area.
 */
@Composable
private fun Button(text: String, onClick: () -> Unit) = BasicText(
    text,
    Modifier.padding(end = 8.dp).background(Color(0xFF3366CC)).clickable(onClick = onClick).padding(12.dp, 8.dp),
    style = TextStyle(color = Color.White),
)

/**
 * The main window's body: a text field, a row of buttons and the chip, a long list, and an
 * optional dialog.
 */
@Composable
private fun TaoDecoratedWindowScope.MainContent(app: ApplicationScope) {
    var name by remember { mutableStateOf("") }
    var clicks by remember { mutableStateOf(0) }
    var dialogOpen by remember { mutableStateOf(false) }
    // The scope's window is captured here so the chip's transfer handle is bound to this native
    // window.
    val nativeWindow = window
    Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp)) {
        BasicTextField(name, { name = it }, Modifier.fillMaxWidth().border(1.dp, Color.Gray).padding(8.dp))
        Row(Modifier.padding(vertical = 8.dp)) {
            Button("Click me") { clicks++ }
            Button("Open dialog") { dialogOpen = true }
            // Once dropped, the chip leaves this row for good: nothing here sets chipMoved back to
            // false.
            if (!chipMoved) Chip(nativeWindow)
            // An empty name reads as "there", e.g. "Hello there, 0 clicks".
            BasicText("Hello ${name.ifEmpty { "there" }}, $clicks clicks", Modifier.padding(12.dp, 8.dp))
        }
        // weight(1f) gives the list the column's remaining height, so it scrolls inside the
        // window.
        LazyColumn(Modifier.fillMaxWidth().weight(1f).border(1.dp, Color.LightGray)) {
            items(100) { BasicText("Row $it", Modifier.padding(8.dp)) }
        }
    }
    // The dialog exists only while dialogOpen is true; both its close request and its Close button
    // clear the flag, removing it from composition.
    if (dialogOpen) {
        app.DecoratedDialog(onCloseRequest = { dialogOpen = false }, state = rememberDialogState(DpSize(300.dp, 160.dp)), title = "Dialog") {
            Column(Modifier.fillMaxSize().background(Color(0xFFF0F0F4)).padding(16.dp)) {
                BasicText("A dialog over its window", Modifier.padding(bottom = 12.dp))
                Button("Close") { dialogOpen = false }
            }
        }
    }
}

/**
 * A window whose buttons issue requests on a v2 window state; the text below shows the size,
 * position and placement the state reports.
 */
@Composable
private fun ApplicationScope.V2Window() {
    val state = rememberV2WindowState(size = DpSize(420.dp, 200.dp), position = DpOffset(1200.dp, 320.dp))
    // minSize keeps the window at 320 x 160 dp or larger.
    DecoratedWindow(onCloseRequest = {}, state = state, title = "Requests", minSize = DpSize(320.dp, 160.dp)) {
        WindowScaffold(titleBar = { TitleBar { BasicText("Requests", Modifier.align(Alignment.CenterHorizontally)) } }) {
            Column(Modifier.fillMaxSize().background(Color.White).padding(16.dp)) {
                Row {
                    // The buttons send requests rather than setting the state's fields; only the
                    // bounds provider named in each call is given.
                    Button("Center") { state.requestBounds(WindowBoundsProvider(positionProvider = WindowPositionProvider.CenteredOnScreen)) }
                    Button("500 x 300") { state.requestBounds(WindowBoundsProvider(sizeProvider = WindowSizeProvider.Fixed(500.dp, 300.dp))) }
                    Button("Maximize") { state.requestPlacement(WindowPlacement.Maximized) }
                    Button("Minimize") { state.requestMinimized(true) }
                }
                BasicText("${state.size} at ${state.position}, ${state.placement}", Modifier.padding(top = 12.dp))
            }
        }
    }
}
