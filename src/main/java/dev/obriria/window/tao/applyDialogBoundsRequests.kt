package dev.obriria.window.tao

import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize

import dev.obriria.window.tao.v2.DialogState

/**
 * Applies each bounds request of [latestV2] to the Compose dialog state [latestV1],
 * keeping the size between [minSize] and [maxSize].
 */
internal suspend fun applyDialogBoundsRequests(
    latestV2: DialogState,
    latestV1: androidx.compose.ui.window.DialogState,
    minSize: DpSize,
    maxSize: DpSize,
    latestNativeWindow: State<TaoWindow?>,
    latestParentWindow: State<TaoWindow?>,
) {
    // The loop runs once per request in boundsRequests, so consecutive requests are applied in
    // order and the last one decides the final bounds.
    for (boundsProvider in latestV2.boundsRequests) {
        val bounds = resolveDialogBounds(
            boundsProvider,
            latestV1,
            latestNativeWindow.value,
            latestParentWindow.value,
        )
        // Only the size is clamped; the position is taken as resolved, so a clamped dialog keeps
        // the requested top-left corner.
        latestV1.size = clampSize(bounds.size, minSize, maxSize)
        latestV1.position = bounds.position
    }
}
