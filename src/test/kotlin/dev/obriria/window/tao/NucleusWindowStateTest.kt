/*
 * Drives a v2 WindowState against a live DecoratedWindow on one 1920 x 1080 monitor, checking that
 * requests reach the native window and that the state then mirrors it. withWindow builds the state
 * at 400 x 300 dp and (50, 60), installs the monitor, and runs the check in a LaunchedEffect with
 * the window scope as receiver, then exits. Checks poll with awaitUntil because the state catches
 * up asynchronously.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.ffi.NativeTaoBridge.Monitor
import dev.obriria.window.tao.v2.WindowBoundsProvider
import dev.obriria.window.tao.v2.WindowPositionProvider
import dev.obriria.window.tao.v2.WindowSizeProvider
import dev.obriria.window.tao.v2.WindowState
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals

class NucleusWindowStateTest {
    private fun withWindow(placement: WindowPlacement, check: suspend TaoDecoratedWindowScope.(WindowState) -> Unit) {
        val state = WindowState(DpSize(400.dp, 300.dp), DpOffset(50.dp, 60.dp), placement, false)
        testApplication {
            // Both rectangles of the only monitor cover 0..1920 x 0..1080, so centring uses the
            // whole screen.
            NativeTaoBridge.setMonitors(listOf(Monitor("0", intArrayOf(0, 0, 1920, 1080), intArrayOf(0, 0, 1920, 1080), 1000, true)))
            DecoratedWindow(onCloseRequest = {}, state = state) {
                LaunchedEffect(Unit) {
                    check(state)
                    exitApplication()
                }
            }
        }
        // Reset after the run so a later test does not inherit this monitor list.
        NativeTaoBridge.setMonitors(null)
    }

    /**
     * The list holds x, y, width and height in that order, or is null when the window reports no
     * bounds.
     */
    private fun bounds(window: TaoWindow) = window.outerBoundsPx()?.toList()

    @Test
    fun requestsAreTakenInOrderAndTheLastWins() = withWindow(WindowPlacement.Floating) { state ->
        state.requestBounds(WindowBoundsProvider.Absolute(DpRect(0.dp, 0.dp, 500.dp, 500.dp)))
        // Only this later request takes effect: 640 x 480 centred on 1920 x 1080 gives x = (1920 -
        // 640) / 2 = 640 and y = (1080 - 480) / 2 = 300, the values awaited below.
        state.requestBounds(WindowBoundsProvider(WindowSizeProvider.Fixed(640.dp, 480.dp), WindowPositionProvider.CenteredOnScreen))
        state.requestMinimized(true)
        // The state follows the window a frame later.
        awaitUntil("centred") { bounds(window) == listOf(640L, 300L, 640L, 480L) && state.position == DpOffset(640.dp, 300.dp) }
        assertEquals(DpSize(640.dp, 480.dp), state.size)
        assertEquals("0", state.screenIdOrNull)
        awaitUntil("minimized") { state.isMinimized && window.isMinimized }
        state.requestPlacement(WindowPlacement.Maximized)
        awaitUntil("maximized") { state.placement == WindowPlacement.Maximized && window.isMaximized }
    }

    @Test
    fun boundsRequestOnAMaximizedWindowRestoresItFirst() = withWindow(WindowPlacement.Maximized) { state ->
        awaitUntil("maximized") { window.isMaximized }
        // The DpRect from (10, 20) to (510, 420) asks for 500 x 400 at (10, 20), while the window
        // is still maximized.
        state.requestBounds(WindowBoundsProvider.Absolute(DpRect(10.dp, 20.dp, 510.dp, 420.dp)))
        awaitUntil("restored") { !window.isMaximized && bounds(window) == listOf(10L, 20L, 500L, 400L) }
        // The restore's own moves land late; the requested bounds must still hold after them.
        delay(300)
        assertEquals(listOf(10L, 20L, 500L, 400L), bounds(window))
        // The state drops back to Floating once the bounds request has undone the maximize.
        assertEquals(WindowPlacement.Floating, state.placement)
        assertEquals(DpOffset(10.dp, 20.dp), state.position)
    }
}
