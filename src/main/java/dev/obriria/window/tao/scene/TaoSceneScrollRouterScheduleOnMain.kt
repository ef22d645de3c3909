package dev.obriria.window.tao.scene

import kotlinx.coroutines.delay

// Waits [delayMillis], then runs [action] through the target's guard.
internal suspend fun TaoSceneScrollRouter.scheduleOnMainJob(delayMillis: Long, action: () -> Unit) {
    // Suspends without blocking; cancelling the job during the delay means action never runs.
    delay(delayMillis)
    target.guard(action)
}
