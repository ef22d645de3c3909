package dev.obriria.window.tao.scene

import kotlinx.coroutines.delay

/**
 * Sleeps for the given delay, then requests the next frame.
 */
internal suspend fun RectManagerEdtGuard.afterFrameDelay(nextWakeupDelayMillis: Long) {
    delay(nextWakeupDelayMillis)
    requestFrame()
}
