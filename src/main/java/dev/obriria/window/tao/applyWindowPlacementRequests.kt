package dev.obriria.window.tao

import dev.obriria.window.tao.v2.WindowState

import kotlin.jvm.internal.Ref

/**
 * Applies each placement request of [latestV2] to the Compose window state [latestV1]
 * and records when it was applied in [placementAppliedNs]; the bounds applicator
 * uses that time to decide whether applied bounds need confirming.
 */
internal suspend fun applyWindowPlacementRequests(
    latestV2: WindowState,
    latestV1: androidx.compose.ui.window.WindowState,
    placementAppliedNs: Ref.LongRef,
) {
    // Each request overwrites the placement, so only the last one in a batch remains in effect.
    for (placement in latestV2.placementRequests) {
        latestV1.placement = placement
        // The time is taken after every request, so the one-second window for confirming bounds
        // counts from the last placement applied.
        placementAppliedNs.element = System.nanoTime()
    }
}
