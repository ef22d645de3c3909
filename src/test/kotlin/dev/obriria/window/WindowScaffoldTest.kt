/*
 * Exercises the window scaffold and title-bar chrome inside a test application. The scaffold
 * helper composes a decorated window with a 30 dp title bar and records in a Seen what its content
 * received. It waits for layout and for the requested bar height to catch up, then runs each
 * test's check before exiting. The remaining tests call titleBarPadding and the Linux
 * button-layout parser directly, or send native pointer events at the window controls and the
 * title bar to check maximizing and moving.
 */
package dev.obriria.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.obriria.window.tao.DecoratedWindow
import dev.obriria.window.tao.LocalRequestedTitleBarHeight
import dev.obriria.window.styling.TitleBarStyle
import dev.obriria.window.tao.awaitUntil
import dev.obriria.window.tao.deco.WindowControlsLinux
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.testApplication
import dev.obriria.window.utils.linux.LinuxButtonLayout
import dev.obriria.window.utils.linux.LinuxWindowButton.Close
import dev.obriria.window.utils.linux.LinuxWindowButton.Maximize
import dev.obriria.window.utils.linux.LinuxWindowButton.Minimize
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowScaffoldTest {
    /**
     * What the scaffold's content last saw: padding and insets are written on each composition of
     * the content, and requested stays -1 until the launched effect reads the requested title-bar
     * height.
     */
    private class Seen(var padding: PaddingValues? = null, var insets: WindowChromeInsets? = null, var requested: Float = -1f)

    /** Runs a scaffold with a 30 dp bar, checks what its content saw, then exits. */
    private fun scaffold(placement: TitleBarPlacement, fullscreen: Boolean, check: suspend (Seen, WindowState) -> Unit) {
        /**
         * A fullscreen test starts in fullscreen here; the others start floating and may switch
         * placement inside their check.
         */
        val state = WindowState(
            placement = if (fullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating,
            position = WindowPosition(0.dp, 0.dp), size = DpSize(400.dp, 300.dp),
        )
        val seen = Seen()
        /**
         * Set only at the very end of the launched effect, so the assertion after testApplication
         * fails if the effect never got through its waits and check.
         */
        var done by mutableStateOf(false)
        testApplication {
            DecoratedWindow(onCloseRequest = {}, state = state) {
                val requested = LocalRequestedTitleBarHeight.current
                WindowScaffold(titleBar = { Box(Modifier.height(30.dp)) }, titleBarPlacement = placement) { padding ->
                    seen.padding = padding
                    seen.insets = LocalWindowChromeInsets.current
                }
                LaunchedEffect(Unit) {
                    // Waits past compositions whose insets may still carry a zero bar height,
                    // until the 30 dp bar has been measured, so no check runs on a zero height.
                    awaitUntil("layout") { seen.insets != null && seen.insets!!.titleBarHeight > 0.dp }
                    // The check starts only once the requested height, read as a Float of dp,
                    // equals the bar height the insets report.
                    awaitUntil("requested height") { requested.value == seen.insets!!.titleBarHeight.value }
                    seen.requested = requested.value
                    check(seen, state)
                    // Read again after the check, so a check that changes the placement leaves the
                    // final requested height in seen for assertions made after the scaffold
                    // returns.
                    seen.requested = requested.value
                    done = true
                    exitApplication()
                }
            }
        }
        assertTrue(done)
    }

    @Test
    fun dockedAndOverlayBarsPadTheContentAndReportTheirHeight() {
        // A docked bar leaves the content's padding at zero while the insets still report its 30
        // dp height.
        scaffold(TitleBarPlacement.Docked, fullscreen = false) { seen, _ ->
            assertEquals(PaddingValues(0.dp), seen.padding)
            assertEquals(30.dp, seen.insets!!.titleBarHeight)
        }
        // With an overlay bar, both the content's padding and the insets' padding carry the 30 dp
        // on top.
        scaffold(TitleBarPlacement.Overlay(), fullscreen = false) { seen, _ ->
            assertEquals(30.dp, seen.padding!!.calculateTopPadding())
            assertEquals(30.dp, seen.insets!!.padding.calculateTopPadding())
        }
    }

    @Test
    fun onlyAnOverlayThatAutoHidesHidesInFullscreen() {
        var hidden: Seen? = null
        // Starts floating so the layout wait sees the 30 dp bar, then switches to fullscreen
        // inside the check; seen is kept because the content goes on updating that same object.
        scaffold(TitleBarPlacement.Overlay(autoHideInFullscreen = true), fullscreen = false) { seen, state ->
            state.placement = WindowPlacement.Fullscreen
            awaitUntil("hidden") { seen.insets!!.titleBarHeight == 0.dp }
            hidden = seen
        }
        // After the scaffold exits, the hidden bar has left zero top padding and a requested
        // height of zero, read after the check.
        assertEquals(0.dp, hidden!!.padding!!.calculateTopPadding())
        assertEquals(0f, hidden!!.requested)
        // A docked bar and an overlay without auto-hide both keep their 30 dp height when the
        // window starts in fullscreen.
        scaffold(TitleBarPlacement.Docked, fullscreen = true) { seen, _ -> assertEquals(30.dp, seen.insets!!.titleBarHeight) }
        scaffold(TitleBarPlacement.Overlay(), fullscreen = true) { seen, _ -> assertEquals(30.dp, seen.insets!!.titleBarHeight) }
    }

    @Test
    fun titleBarPaddingLeavesRoomForTheControlsOnTheirSide() {
        // Start and end are resolved left to right, which for the absolute padding titleBarPadding
        // returns are its left and right sides.
        fun sides(padding: PaddingValues): Pair<Dp, Dp> =
            padding.calculateStartPadding(LayoutDirection.Ltr) to padding.calculateEndPadding(LayoutDirection.Ltr)
        // Not fullscreen, so the controls take WindowControlsWidth; with no Linux side given,
        // left-to-right controls go on the right and right-to-left ones on the left.
        assertEquals(0.dp to WindowControlsWidth, sides(titleBarPadding(30.dp, false, isRtlControls = false, controlsOnRight = null)))
        assertEquals(WindowControlsWidth to 0.dp, sides(titleBarPadding(30.dp, false, isRtlControls = true, controlsOnRight = null)))
        // The Linux layout's side wins over the direction.
        assertEquals(WindowControlsWidth to 0.dp, sides(titleBarPadding(30.dp, false, isRtlControls = false, controlsOnRight = false)))
    }

    @Test
    fun buttonLayoutParsesBothSidesAndSkipsUnknownEntries() {
        // The setting as the desktop prints it, with quotes and a trailing newline: trimming
        // removes both, appmenu matches no button and is dropped, leaving an empty start and all
        // three buttons at the end.
        assertEquals(LinuxButtonLayout(emptyList(), listOf(Minimize, Maximize, Close)), LinuxButtonLayout.parse("'appmenu:minimize,maximize,close'\n"))
        // Nothing after the colon gives an empty end, so controlsOnRight is false: end is empty
        // and start is not.
        val left = LinuxButtonLayout.parse("close,minimize:")
        assertEquals(listOf(Close, Minimize), left.start)
        assertFalse(left.controlsOnRight)
    }

    @Test
    fun aClickOnMaximizeMaximizesTheNativeWindow() {
        val windowState = WindowState(position = WindowPosition(0.dp, 0.dp), size = DpSize(400.dp, 300.dp))
        testApplication {
            DecoratedWindow(onCloseRequest = {}, state = windowState) {
                val decorated = this
                // Unaligned controls of the default layout: minimize, maximize, close, 46 dp each.
                val scope = object : TitleBarScope {
                    override fun Modifier.align(alignment: Alignment.Horizontal): Modifier = this
                }
                Box(Modifier.height(36.dp)) {
                    WindowControlsLinux(scope, decorated.window, decorated.state, true, true, true, TitleBarStyle.Default, LinuxButtonLayout.Default, false) {}
                }
                LaunchedEffect(Unit) {
                    val handle = window.handle
                    awaitUntil("frame") { NativeTaoBridge.nativeLastFrame(handle) != null }
                    // These two pointer events at that point make the click; the test then waits
                    // for the native window to maximize and for the window state to report it.
                    NativeTaoBridge.sendPointer(handle, 1, 69f, 18f, 1, 0)
                    NativeTaoBridge.sendPointer(handle, 2, 69f, 18f, 1, 256)
                    awaitUntil("maximized") { NativeTaoBridge.nativeIsMaximized(handle) }
                    awaitUntil("state") { windowState.placement == WindowPlacement.Maximized }
                    exitApplication()
                }
            }
        }
    }

    @Test
    fun draggingTheTitleBarMovesTheWindowAndADoubleClickMaximizes() {
        val windowState = WindowState(position = WindowPosition(100.dp, 100.dp), size = DpSize(400.dp, 300.dp))
        testApplication {
            DecoratedWindow(onCloseRequest = {}, state = windowState) {
                TitleBar {}
                LaunchedEffect(Unit) {
                    val handle = window.handle
                    awaitUntil("frame") { NativeTaoBridge.nativeLastFrame(handle) != null }
                    // The pointer moves (200, 100) on screen; the window follows, so it ends where it was pressed.
                    NativeTaoBridge.sendPointer(handle, 1, 150f, 10f, 1, 0)
                    NativeTaoBridge.sendPointer(handle, 3, 350f, 110f, 0, 256)
                    NativeTaoBridge.sendPointer(handle, 2, 150f, 10f, 1, 256)
                    // The window started at (100, 100) and followed the (200, 100) move, giving
                    // (300, 200); the native outer bounds' x and y must agree.
                    awaitUntil("moved") { windowState.position == WindowPosition(300.dp, 200.dp) }
                    assertEquals(listOf(300L, 200L), NativeTaoBridge.nativeOuterBounds(handle)!!.take(2))
                    // Two clicks in a row at the same title-bar point count as a double click,
                    // which must maximize the native window.
                    repeat(2) {
                        NativeTaoBridge.sendPointer(handle, 1, 150f, 10f, 1, 0)
                        NativeTaoBridge.sendPointer(handle, 2, 150f, 10f, 1, 256)
                    }
                    awaitUntil("maximized") { NativeTaoBridge.nativeIsMaximized(handle) }
                    exitApplication()
                }
            }
        }
    }
}
