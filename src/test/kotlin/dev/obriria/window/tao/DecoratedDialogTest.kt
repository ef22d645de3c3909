/*
 * Checks where decorated dialogs open and how their bounds resolve. A helper opens a dialog over a
 * decorated parent at (100, 100), 800 x 600, and runs each check inside the dialog's scope. The v2
 * and provider tests install a pair of monitors through the native bridge and clear them
 * afterwards. Each expected position is the owner's or the screen's origin plus half the space
 * left over.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.ffi.NativeTaoBridge.Monitor
import dev.obriria.window.tao.v2.WindowBoundsProvider
import dev.obriria.window.tao.v2.WindowPositionProvider
import dev.obriria.window.tao.v2.WindowScreenProvider
import dev.obriria.window.tao.v2.WindowSizeProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import dev.obriria.window.tao.v2.DialogState as DialogStateV2

class DecoratedDialogTest {
    /**
     * Outer bounds [x, y, w, h] as a List so they compare with listOf, or null when the window
     * reports none.
     */
    private fun bounds(window: TaoWindow) = window.outerBoundsPx()?.toList()

    private fun parentState() = WindowState(position = WindowPosition(100.dp, 100.dp), size = DpSize(800.dp, 600.dp))

    /** Opens a dialog with [state] over a parent at (100, 100), 800 x 600, and runs [check] in it. */
    private fun withDialog(state: DialogState, check: suspend TaoDecoratedDialogScope.(parent: TaoWindow) -> Unit) {
        val parentState = parentState()
        testApplication {
            DecoratedWindow(onCloseRequest = {}, state = parentState) {
                val parent = window
                DecoratedDialog(onCloseRequest = {}, state = state) {
                    LaunchedEffect(Unit) {
                        check(parent)
                        exitApplication()
                    }
                }
            }
        }
    }

    @Test
    fun dialogWithASizeOpensCentredOverItsOwner() = withDialog(DialogState(size = DpSize(400.dp, 300.dp))) { parent ->
        awaitUntil("centred") { bounds(window) == listOf(300L, 250L, 400L, 300L) }
        assertEquals(parent.handle, NativeTaoBridge.nativeOwner(window.handle))
    }

    @Test
    fun dialogWithoutASizeIsCentredOnceMeasured() = withDialog(DialogState(size = DpSize.Unspecified)) {
        // With no size given, this native resize to 300 x 200 sets the dialog's size; centring
        // then gives 100 + (800 - 300) / 2 = 350 and 100 + (600 - 200) / 2 = 300.
        NativeTaoBridge.sendMoveResize(window.handle, 0, 0, 300, 200)
        awaitUntil("centred") { bounds(window) == listOf(350L, 300L, 300L, 200L) }
    }

    @Test
    fun v2DialogIsClampedAndMovesToTheRequestedScreen() {
        val state = DialogStateV2(DpSize(400.dp, 300.dp))
        val parentState = parentState()
        testApplication {
            // Monitor A spans 1920 x 1080 from the origin and B spans 1280 x 1024 to its right,
            // with rectangles given as [x, y, w, h] arrays.
            NativeTaoBridge.setMonitors(listOf(
                Monitor("A", intArrayOf(0, 0, 1920, 1080), intArrayOf(0, 0, 1920, 1040), 1000, true),
                Monitor("B", intArrayOf(1920, 0, 1280, 1024), intArrayOf(1920, 0, 1280, 1024), 1000, false),
            ))
            DecoratedWindow(onCloseRequest = {}, state = parentState) {
                DecoratedDialog(onCloseRequest = {}, state = state, minSize = DpSize(300.dp, 200.dp), maxSize = DpSize(500.dp, 400.dp)) {
                    LaunchedEffect(Unit) {
                        awaitUntil("first screen") { state.screenIdOrNull == "A" }
                        // A 1000 x 100 dp request is clamped to 500 wide by maxSize and 200 high
                        // by minSize, keeping the requested (10, 20) origin.
                        state.requestBounds(WindowBoundsProvider.Absolute(DpRect(10.dp, 20.dp, 1010.dp, 120.dp)))
                        // The state follows the window a frame later.
                        awaitUntil("clamped") { bounds(window) == listOf(10L, 20L, 500L, 200L) && state.size == DpSize(500.dp, 200.dp) }
                        state.requestScreen(WindowScreenProvider.ById("B"))
                        awaitUntil("on B") { state.screenIdOrNull == "B" }
                        // Centred on B's 1280 x 1024 area: 1920 + (1280 - 500) / 2 = 2310 and
                        // (1024 - 200) / 2 = 412.
                        awaitUntil("centred on B") { bounds(window) == listOf(2310L, 412L, 500L, 200L) && state.position == DpOffset(2310.dp, 412.dp) }
                        exitApplication()
                    }
                }
            }
        }
        // Clears the monitors set above so they do not carry into other tests.
        NativeTaoBridge.setMonitors(null)
    }

    @Test
    fun providersResolveAgainstTheParentAndTheWindowsScreen() {
        NativeTaoBridge.setMonitors(listOf(
            Monitor("A", intArrayOf(0, 0, 1000, 800), intArrayOf(0, 0, 1000, 800), 1000, true),
            Monitor("B", intArrayOf(1000, 0, 1000, 800), intArrayOf(1000, 40, 1000, 760), 1000, false),
        ))
        // Both windows are created through the bridge without composition, inside monitor B's
        // span, so resolveDialogBounds is called directly with the dialog and its parent.
        val parent = TaoWindow(NativeTaoBridge.nativeCreateWindow("parent", 1100, 100, 600, 400, 0))
        val dialog = TaoWindow(NativeTaoBridge.nativeCreateWindow("dialog", 1200, 200, 200, 100, 0))
        try {
            val state = DialogState(size = DpSize(200.dp, 100.dp))
            val inParent = resolveDialogBounds(WindowBoundsProvider(WindowSizeProvider.Current, WindowPositionProvider.CenteredInParentWindow), state, dialog, parent)
            // Centred in the parent at the current 200 x 100 size: 1100 + (600 - 200) / 2 = 1300
            // and 100 + (400 - 100) / 2 = 250.
            assertEquals(WindowPosition(1300.dp, 250.dp), inParent.position)
            val onScreen = resolveDialogBounds(WindowBoundsProvider(WindowSizeProvider.Fixed(400.dp, 200.dp), WindowPositionProvider.CenteredOnScreen), state, dialog, parent)
            // Centred on the dialog's screen B at the fixed 400 x 200 size using B's second
            // rectangle (1000, 40, 1000, 760): 1000 + 300 = 1300 and 40 + (760 - 200) / 2 = 320,
            // where the first rectangle would have given y 300.
            assertEquals(WindowPosition(1300.dp, 320.dp), onScreen.position)
            assertEquals(DpSize(400.dp, 200.dp), onScreen.size)
        } finally {
            // These windows were made outside testApplication, so they are destroyed here whether
            // or not the assertions pass.
            NativeTaoBridge.nativeDestroyWindow(parent.handle)
            NativeTaoBridge.nativeDestroyWindow(dialog.handle)
            NativeTaoBridge.setMonitors(null)
        }
    }
}
