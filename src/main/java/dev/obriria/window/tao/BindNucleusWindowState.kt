/*
 * Connects the v2 request-based window and dialog states to the Compose v1 states that back them.
 * While the window is visible and its native window exists, one effect runs the request appliers
 * as concurrent coroutines that write the backing state. A separate effect copies the backing
 * size, position, placement and minimized flag into the v2 state whenever any of them changes. It
 * also copies the screen id whenever one is found. The two directions run independently: a request
 * changes the backing state, and the mirroring effect then reflects it back.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.DpSize
import kotlinx.coroutines.launch

import dev.obriria.window.tao.v2.DialogState
import dev.obriria.window.tao.v2.WindowState

import kotlin.jvm.internal.Ref

/**
 * Applies [state]'s requests to the v1 [backing] state while the window is shown, and mirrors the
 * backing state into [state]. Requests wait for the native window, so they resolve against it.
 */
@Composable
internal fun BindNucleusWindowState(
    state: WindowState,
    backing: androidx.compose.ui.window.WindowState,
    visible: Boolean,
    nativeWindow: TaoWindow?,
) {
    // The long-running appliers read the current native window through this holder, so a new
    // window does not restart them.
    val latestNativeWindow = rememberUpdatedState(nativeWindow)
    // One holder shared by the placement and bounds appliers; it is recreated only for a new
    // state.
    val placementAppliedNs = remember(state) { Ref.LongRef() }
    if (visible && nativeWindow != null) {
        LaunchedEffect(state, backing) {
            launch { applyWindowPlacementRequests(state, backing, placementAppliedNs) }
            launch { applyWindowMinimizedRequests(state, backing) }
            applyWindowBoundsRequests(state, backing, placementAppliedNs, latestNativeWindow)
        }
    }
    LaunchedEffect(state, backing.size, backing.position, backing.placement, backing.isMinimized) {
        state.size = backing.size
        state.position = backing.position.toDpOffset()
        state.placement = backing.placement
        state.isMinimized = backing.isMinimized
        // When no screen id is found, the previous one is kept rather than cleared.
        screenIdAt(backing.position, backing.size, latestNativeWindow.value)?.let { state.screenIdOrNull = it }
    }
}

/** The dialog form of [BindNucleusWindowState]; bounds requests are kept within [minSize] and [maxSize]. */
@Composable
internal fun BindNucleusDialogState(
    state: DialogState,
    backing: androidx.compose.ui.window.DialogState,
    visible: Boolean,
    minSize: DpSize,
    maxSize: DpSize,
    nativeWindow: TaoWindow?,
    parentWindow: TaoWindow?,
) {
    // Both holders let the dialog appliers see the current native and parent windows without
    // restarting.
    val latestNativeWindow = rememberUpdatedState(nativeWindow)
    val latestParentWindow = rememberUpdatedState(parentWindow)
    if (visible && nativeWindow != null) {
        LaunchedEffect(state, backing, minSize, maxSize) {
            launch { applyDialogScreenRequests(state, backing, latestNativeWindow) }
            applyDialogBoundsRequests(state, backing, minSize, maxSize, latestNativeWindow, latestParentWindow)
        }
    }
    LaunchedEffect(state, backing.size, backing.position) {
        state.size = backing.size
        state.position = backing.position.toDpOffset()
        screenIdAt(backing.position, backing.size, latestNativeWindow.value)?.let { state.screenIdOrNull = it }
    }
}
