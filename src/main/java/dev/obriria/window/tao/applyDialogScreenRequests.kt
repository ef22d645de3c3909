package dev.obriria.window.tao

import androidx.compose.runtime.State

import dev.obriria.window.tao.v2.DialogState

/**
 * Moves the dialog onto the screen resolved for each screen request of [latestV2]
 * and records that screen's id in [DialogState.screenIdOrNull].
 */
internal suspend fun applyDialogScreenRequests(
    latestV2: DialogState,
    latestV1: androidx.compose.ui.window.DialogState,
    latestNativeWindow: State<TaoWindow?>,
) {
    for (screenProvider in latestV2.screenRequests) {
        // The native window is read again on every request because it may appear or change between
        // iterations.
        val dialogWindow = latestNativeWindow.value
        val targetScreen = resolveScreen(
            screenProvider,
            dialogWindow,
        )

        // The position is recomputed from the current size, so a screen request should follow any
        // size change it depends on.
        latestV1.position = positionOnScreenDp(
            targetScreen,
            latestV1.position,
            latestV1.size,
            dialogWindow,
        )
        // The screen id is recorded only after the position has been set, so it names the screen
        // the dialog was just moved to.
        latestV2.screenIdOrNull = targetScreen.id
    }
}
