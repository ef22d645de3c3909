package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import dev.obriria.window.tao.ffi.NativeTaoBridge
import kotlinx.coroutines.delay
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.test.fail

/** Runs [content] as an application on the stand-in; a run that hangs is ended and fails. */
internal fun testApplication(content: @Composable ApplicationScope.() -> Unit) {
    // Each run starts without a monitor list set by an earlier one.
    NativeTaoBridge.setMonitors(null)
    var timedOut = false
    // This is a daemon timer. After 30 s it ends the event loop so that application() returns.
    val watchdog = Timer(true).schedule(30_000) {
        timedOut = true
        NativeTaoBridge.nativeExitEventLoop()
    }
    try {
        application(content)
    } finally {
        watchdog.cancel()
    }
    // The check comes after the finally, so the watchdog is already cancelled.
    if (timedOut) fail("application timed out")
}

/** Waits on the event loop until [condition] holds. */
internal suspend fun awaitUntil(message: String = "condition", condition: () -> Boolean) {
    // That is 500 checks 10 ms apart, about 5 s. delay suspends, so the event loop keeps running
    // between checks.
    repeat(500) {
        if (condition()) return
        delay(10)
    }
    fail("timed out waiting for $message")
}
