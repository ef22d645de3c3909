package dev.obriria.window.tao

import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowPlacement

import dev.obriria.window.tao.v2.WindowState

import kotlin.jvm.internal.Ref

/**
 * Applies each bounds request of [latestV2] to the Compose window state [latestV1].
 * A window that is not floating is first switched to floating placement and the
 * native window is awaited until it floats. After such a switch, or within a second
 * of an applied placement request, the applied bounds are confirmed on the native window.
 */
internal suspend fun applyWindowBoundsRequests(
    latestV2: WindowState,
    latestV1: androidx.compose.ui.window.WindowState,
    placementAppliedNs: Ref.LongRef,
    latestNativeWindow: State<TaoWindow?>,
) {
    for (boundsProvider in latestV2.boundsRequests) {
        val nativeWindow = latestNativeWindow.value
        val isNotFloating = latestV1.placement != WindowPlacement.Floating
        // Compose already reports floating, but the native window is still maximized or fullscreen.
        val nativeNotFloating =
            !isNotFloating &&
                nativeWindow != null && (nativeWindow.isMaximized || nativeWindow.isFullscreen)
        // True when either Compose or the native window is not floating; in both cases the bounds
        // must wait until the window floats.
        val needsSettleToFloatingBounds = isNotFloating || nativeNotFloating
        // This is one second in nanoseconds. For example, a placement applied 400 ms earlier still
        // leads to a bounds confirmation.
        val recentPlacementApply = (System.nanoTime() - placementAppliedNs.element) < 1_000_000_000L

        if (needsSettleToFloatingBounds) {
            latestV1.placement = WindowPlacement.Floating
            if (nativeWindow != null) {
                // If Compose already reports floating, setting the placement again triggers no
                // change, so the native window has to be restored explicitly.
                if (nativeNotFloating) {
                    restoreAndAwaitFloating(nativeWindow)
                } else {
                    awaitFloating(nativeWindow)
                }
            }
        }

        // The native window is read again after waiting, so the bounds resolve against the
        // floating window.
        val bounds = resolveBounds(
            boundsProvider,
            latestV1,
            latestNativeWindow.value,
        )
        latestV1.size = bounds.size
        latestV1.position = bounds.position
        // Confirmation is needed when a placement change is still settling and could override the
        // bounds just written.
        if (needsSettleToFloatingBounds || recentPlacementApply) {
            val window = latestNativeWindow.value
            if (window != null) {
                confirmBounds(window, latestV1, bounds)
            }
        }
    }
}
