package dev.obriria.window.tao

import dev.obriria.window.tao.v2.WindowState

/** Applies each minimized request of [latestV2] to the Compose window state [latestV1]. */
internal suspend fun applyWindowMinimizedRequests(
    latestV2: WindowState,
    latestV1: androidx.compose.ui.window.WindowState,
) {
    // Each request overwrites the flag, so the last value wins.
    for (minimized in latestV2.minimizedRequests) {
        latestV1.isMinimized = minimized
    }
}
