/*
 * Wraps the v1 decorated window and dialog composables so that callers can drive them with v2
 * `WindowState` and `DialogState` objects. Each wrapper converts the v2 state into a remembered
 * backing state, hands that to the v1 composable, and captures the native window from inside the
 * content scope into a holder. A binding composable then receives the v2 state, the backing state
 * and the captured window, which is null until the capture effect has run. Size bounds the v1
 * calls do not take are set directly on the native window from inside the content.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.DpSize

import dev.obriria.window.tao.v2.DialogState
import dev.obriria.window.tao.v2.WindowState

/**
 * Nucleus v2 variant of [DecoratedWindow]. A v1 backing window state is
 * derived from the v2 [WindowState] and bound to it for the duration of the
 * composition. `maxSize` is applied on the native window.
 */
@Composable
fun ApplicationScope.DecoratedWindow(
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String? = "",
    icon: Painter? = null,
    minSize: DpSize = DpSize.Unspecified,
    maxSize: DpSize = DpSize.Unspecified,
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
    // The backing state is rebuilt only when a different v2 state object is passed, so the same
    // state instance keeps one backing state across recompositions.
    val backingState = remember(state) { nucleusWindowStateToV1(state) }
    // Keyed on `state` like the backing state, so a new v2 state starts again with no captured
    // window.
    val nativeWindowHolder = remember(state) { mutableStateOf<TaoWindow?>(null) }

    // Only `minSize` is forwarded here; `maxSize` reaches the window through `ApplyMaxSizeNucleus`
    // inside the content.
    DecoratedWindow(
        onCloseRequest = onCloseRequest,
        state = backingState,
        title = title,
        icon = icon,
        minSize = minSizeOrNull(minSize),
        visible = visible,
        resizable = resizable,
        minimizable = minimizable,
        maximizable = maximizable,
        enabled = enabled,
        focusable = focusable,
        alwaysOnTop = alwaysOnTop,
        isDialog = isDialog,
        undecorated = undecorated,
        transparent = transparent,
        popupFor = popupFor,
        onPreviewKeyEvent = onPreviewKeyEvent,
        onKeyEvent = onKeyEvent,
        nativePopupLayers = nativePopupLayers,
        macOSStyle = macOSStyle,
        hiddenFromDock = hiddenFromDock,
        compositionLocalContext = compositionLocalContext,
        clickThrough = clickThrough,
        visibleOnAllWorkspaces = visibleOnAllWorkspaces,
        forceX11 = forceX11,
        alwaysOnBottom = alwaysOnBottom,
    ) {
        // These helpers sit inside the content lambda because they need the scope's `window`
        // receiver, which exists only there.
        ApplyMaxSizeNucleus(maxSize)
        CaptureNativeWindowNucleus(nativeWindowHolder)
        content()
    }

    // Reading `nativeWindowHolder.value` here makes this call recompose once the capture effect
    // stores the window; on the first composition it receives null.
    BindNucleusWindowState(state, backingState, visible, nativeWindowHolder.value)
}

/**
 * Nucleus v2 variant of [DecoratedDialog]. See [DecoratedWindow] for the
 * sync model.
 */
@Composable
fun ApplicationScope.DecoratedDialog(
    onCloseRequest: () -> Unit,
    state: DialogState,
    visible: Boolean = true,
    title: String? = "",
    icon: Painter? = null,
    resizable: Boolean = false,
    enabled: Boolean = true,
    focusable: Boolean = true,
    minSize: DpSize = DpSize.Unspecified,
    maxSize: DpSize = DpSize.Unspecified,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)? = remember { { false } },
    onKeyEvent: ((KeyEvent) -> Boolean)? = remember { { false } },
    compositionLocalContext: CompositionLocalContext? = null,
    content: @Composable TaoDecoratedDialogScope.() -> Unit,
) {
    val backingState = remember(state) { nucleusDialogStateToV1(state) }
    val nativeWindowHolder = remember(state) { mutableStateOf<TaoWindow?>(null) }
    // Read in the caller's composition, outside the dialog content, so it reflects the window
    // enclosing this dialog call.
    val parentWindow = LocalTaoWindow.current

    // Keep the backing dialog size within the min/max bounds whenever the
    // size or the bounds change.
    LaunchedEffect(backingState, backingState.size, minSize, maxSize) {
        // The effect is keyed on `backingState.size`, so a write restarts it once; on that second
        // run the clamped value equals the size and nothing is written, which stops the loop.
        val clamped = clampSize(backingState.size, minSize, maxSize)
        if (clamped != backingState.size) {
            backingState.size = clamped
        }
    }

    DecoratedDialog(
        onCloseRequest = onCloseRequest,
        state = backingState,
        visible = visible,
        title = title,
        icon = icon,
        resizable = resizable,
        enabled = enabled,
        focusable = focusable,
        onPreviewKeyEvent = onPreviewKeyEvent,
        onKeyEvent = onKeyEvent,
        compositionLocalContext = compositionLocalContext,
    ) {
        // This dialog overload takes neither bound, so both minimum and maximum are set natively
        // here.
        ApplySizeConstraintsNucleus(minSize, maxSize)
        CaptureNativeDialogWindowNucleus(nativeWindowHolder)
        content()
    }

    BindNucleusDialogState(
        state,
        backingState,
        visible,
        minSize,
        maxSize,
        nativeWindowHolder.value,
        parentWindow,
    )
}

/**
 * Bridges the window out of the content scope: the effect, keyed on the window, writes it into the
 * caller's holder, triggering a recomposition of whoever reads `holder.value`.
 */
@Composable
private fun TaoDecoratedWindowScope.CaptureNativeWindowNucleus(
    holder: MutableState<TaoWindow?>,
) {
    val currentWindow = window
    LaunchedEffect(currentWindow) {
        holder.value = currentWindow
    }
}

/**
 * Same capture as the window variant, for the dialog scope's `window`.
 */
@Composable
private fun TaoDecoratedDialogScope.CaptureNativeDialogWindowNucleus(
    holder: MutableState<TaoWindow?>,
) {
    val currentWindow = window
    LaunchedEffect(currentWindow) {
        holder.value = currentWindow
    }
}

@Composable
private fun TaoDecoratedWindowScope.ApplyMaxSizeNucleus(maxSize: DpSize) {
    val currentWindow = window
    LaunchedEffect(currentWindow, maxSize) {
        // Unspecified dimensions are NaN, and either one being NaN clears the limit entirely; for
        // example, a width of 800.dp with an unspecified height sets no maximum at all. Otherwise
        // the raw dp values are passed as doubles.
        if (maxSize.width.value.isNaN() || maxSize.height.value.isNaN()) {
            currentWindow.setMaximumSize(null, null)
        } else {
            currentWindow.setMaximumSize(
                maxSize.width.value.toDouble(),
                maxSize.height.value.toDouble(),
            )
        }
    }
}

@Composable
private fun TaoDecoratedDialogScope.ApplySizeConstraintsNucleus(
    minSize: DpSize,
    maxSize: DpSize,
) {
    val currentWindow = window
    LaunchedEffect(currentWindow, minSize, maxSize) {
        // A null result from `minSizeOrNull` clears the native minimum rather than keeping a
        // previous one.
        val nativeMinSize = minSizeOrNull(minSize)
        if (nativeMinSize != null) {
            currentWindow.setMinimumSize(
                nativeMinSize.width.value.toDouble(),
                nativeMinSize.height.value.toDouble(),
            )
        } else {
            currentWindow.setMinimumSize(null, null)
        }

        // Same rule as for the window: one NaN dimension removes the whole maximum.
        if (maxSize.width.value.isNaN() || maxSize.height.value.isNaN()) {
            currentWindow.setMaximumSize(null, null)
        } else {
            currentWindow.setMaximumSize(
                maxSize.width.value.toDouble(),
                maxSize.height.value.toDouble(),
            )
        }
    }
}
