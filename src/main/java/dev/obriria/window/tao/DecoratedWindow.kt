/*
 * Creates a native toolkit window through NativeTaoBridge and hosts a Compose scene on it with a
 * host chosen per platform. The window is built once from the v1 WindowState. After that, a
 * snapshotFlow pushes state changes out to the window, and native resize and move events read
 * bounds and placement back in. Native input and redraw events reach the scene host through one
 * callback registered for the window's lifetime. Disposal removes that callback and closes the
 * host. Title, flags and visibility are re-sent after every successful recomposition.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import dev.obriria.core.runtime.Platform
import dev.obriria.window.DecoratedWindowState
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.scene.TaoComposeSceneHost
import dev.obriria.window.tao.scene.TaoComposeSceneHostLinux
import dev.obriria.window.tao.scene.TaoComposeSceneHostWindows
import dev.obriria.window.tao.scene.TaoWindowInfo
import dev.obriria.window.tao.v2.DEFAULT_WINDOW_SIZE
import kotlin.math.roundToInt

/**
 * A window drawn by Compose on a native toolkit window, kept in step with [state] both ways: the
 * state's size, position, placement and minimized reach the window, and the window's own moves,
 * resizes and placement come back into it. Leaving composition closes the window.
 */
@Composable
fun ApplicationScope.DecoratedWindow(
    onCloseRequest: () -> Unit,
    state: WindowState = rememberWindowState(),
    title: String? = "",
    icon: Painter? = null,
    minSize: DpSize? = null,
    visible: Boolean = true,
    resizable: Boolean = true,
    minimizable: Boolean = true,
    maximizable: Boolean = true,
    enabled: Boolean = true,
    focusable: Boolean = true,
    alwaysOnTop: Boolean = false,
    isDialog: Boolean = false,
    undecorated: Boolean = false,
    transparent: Boolean = false,
    popupFor: TaoWindow? = null,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)? = remember { { false } },
    onKeyEvent: ((KeyEvent) -> Boolean)? = remember { { false } },
    nativePopupLayers: Boolean = false,
    macOSStyle: MacOSStyle? = MacOSStyle.Classic,
    hiddenFromDock: Boolean = false,
    compositionLocalContext: CompositionLocalContext? = null,
    clickThrough: Boolean = false,
    visibleOnAllWorkspaces: Boolean = false,
    forceX11: Boolean = false,
    alwaysOnBottom: Boolean = false,
    content: @Composable TaoDecoratedWindowScope.() -> Unit,
) {
    // Makes the scene's content a child of this composition, so it sees these CompositionLocals.
    val parentContext = rememberCompositionContext()
    // The host content and event callback are set up once per window, so they read these holders
    // to get the latest lambdas and values rather than those captured at creation.
    val currentContent by rememberUpdatedState(content)
    val currentOnClose by rememberUpdatedState(onCloseRequest)
    val currentPreviewKey by rememberUpdatedState(onPreviewKeyEvent)
    val currentKey by rememberUpdatedState(onKeyEvent)
    val currentLocals by rememberUpdatedState(compositionLocalContext)
    val currentMacOSStyle by rememberUpdatedState(macOSStyle)
    val currentHiddenFromDock by rememberUpdatedState(hiddenFromDock)
    val currentVisible by rememberUpdatedState(visible)
    // Given to the scene host; the scope's isActive reads isWindowFocused from it.
    val windowInfo = remember { TaoWindowInfo() }
    // Starts at 0 and is shared with the content through LocalRequestedTitleBarHeight.
    val requestedTitleBarHeight = remember { mutableStateOf(0f) }
    // Each true entry adds its constant, so with distinct single-bit constants the sum is their
    // bitwise OR. For example, only resizable and decorated gives FLAG_RESIZABLE + FLAG_DECORATED.
    // undecorated is inverted into FLAG_DECORATED. The value is recomputed on every composition.
    val flags = mapOf(
        NativeTaoBridge.FLAG_RESIZABLE to resizable,
        NativeTaoBridge.FLAG_MINIMIZABLE to minimizable,
        NativeTaoBridge.FLAG_MAXIMIZABLE to maximizable,
        NativeTaoBridge.FLAG_DECORATED to !undecorated,
        NativeTaoBridge.FLAG_ALWAYS_ON_TOP to alwaysOnTop,
        NativeTaoBridge.FLAG_ALWAYS_ON_BOTTOM to alwaysOnBottom,
        NativeTaoBridge.FLAG_TRANSPARENT to transparent,
        NativeTaoBridge.FLAG_FOCUSABLE to focusable,
        NativeTaoBridge.FLAG_ENABLED to enabled,
        NativeTaoBridge.FLAG_DIALOG to isDialog,
        NativeTaoBridge.FLAG_CLICK_THROUGH to clickThrough,
        NativeTaoBridge.FLAG_ALL_WORKSPACES to visibleOnAllWorkspaces,
        NativeTaoBridge.FLAG_FORCE_X11 to forceX11,
    ).entries.sumOf { (flag, on) -> if (on) flag else 0 }
    // No keys: the window is created once from the first state and flags. Later changes arrive
    // through pushState, window.flags and nativeSetTitle.
    val window = remember { createNativeWindow(state, title.orEmpty(), flags) }

    DisposableEffect(window) {
        TaoWindow.open += window
        WindowDisposeEffect(window)
    }
    DisposableEffect(window) {
        // Calling through currentOnClose lets a new onCloseRequest take effect without registering
        // the handler again.
        window.closeRequestHandler = { currentOnClose() }
        // Every platform other than macOS and Windows, including Unknown, gets the Linux host.
        val host = when (Platform.current) {
            Platform.MacOS -> TaoComposeSceneHost(window, windowInfo, transparent, { currentPreviewKey }, { currentKey })
            Platform.Windows -> TaoComposeSceneHostWindows(window, windowInfo, transparent, { currentPreviewKey }, { currentKey })
            else -> TaoComposeSceneHostLinux(window, windowInfo, transparent, { currentPreviewKey }, { currentKey })
        }
        NativeTaoBridge.nativeSetEventCallback(window.handle, object : NativeTaoBridge.EventCallback {
            // The scene is resized before the new bounds go into the state.
            override fun onResized(widthPx: Int, heightPx: Int) {
                host.updateSize()
                readBack(window, state)
            }
            override fun onMoved(xPx: Int, yPx: Int) = readBack(window, state)
            override fun onCloseRequested() = window.closeRequestHandler()
            override fun onFocusChanged(focused: Boolean) = host.onFocusChanged(focused)
            override fun onPointer(type: Int, xPx: Float, yPx: Float, button: Int, modifiers: Int) =
                host.onPointer(type, xPx, yPx, button, modifiers)
            override fun onWheel(xPx: Float, yPx: Float, dx: Float, dy: Float, modifiers: Int) =
                host.onWheel(xPx, yPx, dx, dy, modifiers)
            override fun onKey(type: Int, vkCode: Int, codePoint: Int, modifiers: Int) =
                host.onKey(type, vkCode, codePoint, modifiers)
            override fun onRedraw() = host.render()
        })
        // The content is set once per window; changes reach it through the updated-state holders
        // read inside.
        host.setContent(parentContext) {
            val body: @Composable () -> Unit = {
                CompositionLocalProvider(
                    LocalTaoWindow provides window,
                    LocalRequestedTitleBarHeight provides requestedTitleBarHeight,
                ) {
                    val windowColumn: @Composable () -> Unit = {
                        Column(Modifier.fillMaxSize()) {
                            val column = this
                            // The state getter builds a fresh DecoratedWindowState on every read
                            // from the current window state, so readers see the latest placement
                            // and minimized values.
                            val scope = remember(column) {
                                // Delegating ColumnScope lets window content use column modifiers
                                // such as weight directly.
                                object : TaoDecoratedWindowScope, androidx.compose.foundation.layout.ColumnScope by column {
                                    override val window: TaoWindow get() = window
                                    override val state: DecoratedWindowState
                                        get() = DecoratedWindowState(
                                            isActive = windowInfo.isWindowFocused,
                                            isFullscreen = state.placement == WindowPlacement.Fullscreen,
                                            isMinimized = state.isMinimized,
                                            isMaximized = state.placement == WindowPlacement.Maximized,
                                        )
                                }
                            }
                            if (nativePopupLayers) NativePopupLayers { currentContent(scope) } else currentContent(scope)
                        }
                    }
                    // The macOS host also takes the style, dock hiding and visibility; the Windows
                    // host wraps the column; the Linux host composes it directly.
                    when (host) {
                        is TaoComposeSceneHost -> host.Content(currentMacOSStyle, currentHiddenFromDock, currentVisible, windowColumn)
                        is TaoComposeSceneHostWindows -> host.Content(windowColumn)
                        else -> windowColumn()
                    }
                }
            }
            val locals = currentLocals
            // Caller locals wrap the body, so the window's own providers inside it still take
            // precedence.
            if (locals != null) CompositionLocalProvider(locals, body) else body()
        }
        // The callback is removed before the host closes, so no native event reaches a closed
        // host.
        onDispose {
            TaoWindow.open -= window
            NativeTaoBridge.nativeSetEventCallback(window.handle, null)
            host.close()
        }
    }

    // Runs after every successful recomposition, so title, flags and visibility are sent again
    // even when unchanged.
    SideEffect {
        NativeTaoBridge.nativeSetTitle(window.handle, title.orEmpty())
        window.flags = flags
        NativeTaoBridge.nativeSetVisible(window.handle, visible)
    }
    LaunchedEffect(window, icon) {
        // The icon is rendered again only when it changes; a null icon is passed as null.
        NativeTaoBridge.nativeSetIcon(window.handle, icon?.let(::iconPixels), ICON_SIZE)
    }
    LaunchedEffect(window, minSize) {
        // The dp values are passed as doubles; a null minSize passes null for both.
        window.setMinimumSize(minSize?.width?.value?.toDouble(), minSize?.height?.value?.toDouble())
    }
    // Only an owner this window applied is cleared: a dialog sets its own through the same window.
    DisposableEffect(window, popupFor) {
        // A change of popupFor disposes this effect, clearing the old owner before the new one is
        // applied.
        if (popupFor != null) applyWindowOwnerRelationship(window, popupFor, autoCenter = false)
        onDispose { if (popupFor != null) clearWindowOwnerRelationship(window) }
    }
    LaunchedEffect(window, state) {
        // A position left to the window system reads back as where it put the window.
        if (state.position == WindowPosition.PlatformDefault) {
            // Pixels are divided by the scale factor; e.g. an outer x of 300 px at scale 1.5 is
            // stored as 200 dp.
            window.outerBoundsPx()?.let { state.position = WindowPosition.Absolute((it[0] / window.scaleFactor).dp, (it[1] / window.scaleFactor).dp) }
        }
        // snapshotFlow emits only when the Bounds value differs by equality. When readBack writes
        // what the window already has, pushState finds nothing to change, which keeps the two
        // directions from feeding each other.
        snapshotFlow { Bounds(state.size, state.position, state.placement, state.isMinimized) }.collect { pushState(window, it) }
    }
}

private const val ICON_SIZE = 32

/** The icon drawn at [ICON_SIZE] px square, as ARGB pixels. */
private fun iconPixels(icon: Painter): IntArray {
    // Drawn at density 1, so the painter fills exactly 32 x 32 px.
    val bitmap = ImageBitmap(ICON_SIZE, ICON_SIZE)
    val size = Size(ICON_SIZE.toFloat(), ICON_SIZE.toFloat())
    CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), size) {
        with(icon) { draw(size) }
    }
    // The 32 x 32 bitmap fills 1024 ARGB ints.
    return IntArray(ICON_SIZE * ICON_SIZE).also { bitmap.readPixels(it) }
}

/**
 * Its data-class equality is what lets snapshotFlow skip repeated values.
 */
private data class Bounds(val size: DpSize, val position: WindowPosition, val placement: WindowPlacement, val minimized: Boolean)

/** Creates the native window at the state's size (800 x 600 dp when unspecified) and position. */
private fun createNativeWindow(state: WindowState, title: String, flags: Int): TaoWindow {
    /**
     * Sizes use the scale of the monitor TaoMonitors.forWindow(null) returns; e.g. scaleMilli 1500
     * gives 1.5, and 720 dp becomes 1080 px.
     */
    val monitor = TaoMonitors.forWindow(null)
    val scale = monitor.scaleMilli / 1000f
    val size = sizePx(state.size, scale)
    val position = positionPx(state.position, size, monitor, scale)
    /**
     * A null position sends DEFAULT_POSITION for both axes, leaving placement to the toolkit.
     */
    val handle = NativeTaoBridge.nativeCreateWindow(
        title, position?.x ?: NativeTaoBridge.DEFAULT_POSITION, position?.y ?: NativeTaoBridge.DEFAULT_POSITION,
        size.width, size.height, flags,
    )
    return TaoWindow(handle)
}

/**
 * Each axis falls back to DEFAULT_WINDOW_SIZE on its own when unspecified.
 */
private fun sizePx(size: DpSize, scale: Float): IntSize = IntSize(
    ((if (size.width.isSpecified) size.width else DEFAULT_WINDOW_SIZE.width).value * scale).roundToInt(),
    ((if (size.height.isSpecified) size.height else DEFAULT_WINDOW_SIZE.height).value * scale).roundToInt(),
)

/** Absolute or aligned (within the monitor's work area) position in px; null leaves it to the toolkit. */
private fun positionPx(position: WindowPosition, size: IntSize, monitor: NativeTaoBridge.Monitor, scale: Float): IntOffset? =
    when (position) {
        is WindowPosition.Absolute -> IntOffset((position.x.value * scale).roundToInt(), (position.y.value * scale).roundToInt())
        is WindowPosition.Aligned -> {
            // workArea is read as x, y, width, height. A centred 800 x 600 px window in a 1920 x
            // 1040 area at (0, 25) aligns to (560, 220) and ends at (560, 245).
            val area = monitor.workArea
            position.alignment.align(size, IntSize(area[2], area[3]), LayoutDirection.Ltr) + IntOffset(area[0], area[1])
        }
        else -> null
    }

/** Pushes the state to the native window where they differ. */
private fun pushState(window: TaoWindow, bounds: Bounds) {
    val handle = window.handle
    // Fullscreen and maximized are cleared first so the size and position apply to a floating
    // window. Only values that differ from the current outer bounds are sent.
    if (bounds.placement == WindowPlacement.Floating) {
        window.isFullscreen = false
        window.isMaximized = false
        // When the bounds cannot be read, the function returns here, before minimized is applied.
        val current = window.outerBoundsPx() ?: return
        val scale = window.scaleFactor
        // An unspecified size keeps the window's current size.
        val size = if (bounds.size.isSpecified) sizePx(bounds.size, scale) else IntSize(current[2].toInt(), current[3].toInt())
        if (size.width.toLong() != current[2] || size.height.toLong() != current[3]) NativeTaoBridge.nativeSetSize(handle, size.width, size.height)
        // A PlatformDefault position gives null here and leaves the window where it is.
        positionPx(bounds.position, size, TaoMonitors.forWindow(null), scale)?.let {
            if (it.x.toLong() != current[0] || it.y.toLong() != current[1]) window.setOuterPositionPx(it.x, it.y)
        }
    } else {
        window.isMaximized = bounds.placement == WindowPlacement.Maximized
        window.isFullscreen = bounds.placement == WindowPlacement.Fullscreen
    }
    // Minimized is applied last, whatever the placement.
    window.isMinimized = bounds.minimized
}

/** Takes the native window's bounds and placement back into the state. */
private fun readBack(window: TaoWindow, state: WindowState) {
    // With no readable bounds nothing is written back.
    val b = window.outerBoundsPx() ?: return
    val scale = window.scaleFactor
    // Fullscreen wins over maximized when both are reported.
    state.placement = when {
        window.isFullscreen -> WindowPlacement.Fullscreen
        window.isMaximized -> WindowPlacement.Maximized
        else -> WindowPlacement.Floating
    }
    state.isMinimized = window.isMinimized
    // Size and position are written only while floating, so the state keeps the floating bounds
    // while the window is maximized or fullscreen. For example, bounds [150, 90, 1200, 900] at
    // scale 1.5 give position (100, 60) dp and size 800 x 600 dp.
    if (state.placement == WindowPlacement.Floating) {
        state.size = DpSize((b[2] / scale).dp, (b[3] / scale).dp)
        state.position = WindowPosition.Absolute((b[0] / scale).dp, (b[1] / scale).dp)
    }
}
