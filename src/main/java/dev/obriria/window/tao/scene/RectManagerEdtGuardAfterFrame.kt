package dev.obriria.window.tao.scene

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Sleeps for the delay held in the shared ref at call time, then requests the next frame.
 */
internal suspend fun RectManagerEdtGuard.afterFrameDelay(nextWakeupDelayMillis: Ref.LongRef) {
    delay(nextWakeupDelayMillis.element)
    requestFrame()
}
