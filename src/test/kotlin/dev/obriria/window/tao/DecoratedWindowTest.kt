/*
 * Runs decorated windows inside a test application and drives them through the native bridge. The
 * tests cover bounds flowing both ways between WindowState and the native window, pointer and key
 * events reaching content and key handlers, and text-editing keys. They also cover the native
 * owner following popupFor, new frames presenting on content changes, and the window closing when
 * it leaves composition. Each test exits from a launched effect once its awaited conditions hold.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.background
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.scene.TaoPresentDiagnostics
import java.awt.event.KeyEvent
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DecoratedWindowTest {
    /**
     * A fresh state for each window, at (50, 60) and 400 x 300, which the first test expects as
     * the native outer bounds.
     */
    private fun state() = WindowState(position = WindowPosition(50.dp, 60.dp), size = DpSize(400.dp, 300.dp))

    @Test
    fun windowFollowsItsStateBothWays() {
        val state = state()
        testApplication {
            DecoratedWindow(onCloseRequest = ::exitApplication, state = state) {
                LaunchedEffect(Unit) {
                    val handle = this@DecoratedWindow.window.handle
                    assertContentEquals(longArrayOf(50, 60, 400, 300), NativeTaoBridge.nativeOuterBounds(handle))
                    // A native move and resize must flow back into both the state's size and its
                    // position.
                    NativeTaoBridge.sendMoveResize(handle, 70, 80, 500, 350)
                    awaitUntil("state") { state.size == DpSize(500.dp, 350.dp) }
                    assertEquals(WindowPosition(70.dp, 80.dp), state.position)
                    // A change made to the state must in turn reach the native window's width.
                    state.size = DpSize(300.dp, 200.dp)
                    awaitUntil("native size") { NativeTaoBridge.nativeOuterBounds(handle)?.get(2) == 300L }
                    exitApplication()
                }
            }
        }
    }

    @Test
    fun inputReachesTheContent() {
        var clicks = 0
        val keys = mutableListOf<String>()
        var closeRequests = 0
        val windowState = state()
        testApplication {
            DecoratedWindow(
                onCloseRequest = { closeRequests++ },
                state = windowState,
                onPreviewKeyEvent = { keys += "preview ${it.key}"; false },
                onKeyEvent = { keys += "key ${it.key}"; false },
            ) {
                Box(Modifier.fillMaxSize().clickable { clicks++ })
                LaunchedEffect(Unit) {
                    val handle = window.handle
                    // Input is sent only after a frame has been presented, so the pointer lands on
                    // laid-out content; (20, 20) is inside the full-size clickable box.
                    awaitUntil("first frame") { TaoPresentDiagnostics.lastPresentedPx(handle) != null }
                    NativeTaoBridge.sendPointer(handle, 1, 20f, 20f, 1, 0)
                    NativeTaoBridge.sendPointer(handle, 2, 20f, 20f, 1, 256)
                    awaitUntil("click") { clicks == 1 }
                    // Both key handlers return false, so the key goes on past the preview handler
                    // to onKeyEvent, and the preview entry must come first.
                    NativeTaoBridge.sendKey(handle, 1, KeyEvent.VK_A, 'a'.code, 0)
                    awaitUntil("key") { "key ${Key.A}" in keys }
                    assertEquals("preview ${Key.A}", keys.first())
                    // The close request reaches onCloseRequest, which in this test only counts it.
                    NativeTaoBridge.sendCloseRequest(handle)
                    awaitUntil("close request") { closeRequests == 1 }
                    exitApplication()
                }
            }
        }
    }

    @Test
    fun textFieldTakesEditingKeys() {
        val field = TextFieldState()
        val windowState = state()
        testApplication {
            DecoratedWindow(onCloseRequest = {}, state = windowState) {
                BasicTextField(field, Modifier.fillMaxSize())
                LaunchedEffect(Unit) {
                    val handle = window.handle
                    awaitUntil("first frame") { TaoPresentDiagnostics.lastPresentedPx(handle) != null }
                    // The click focuses the text field before any keys are sent.
                    NativeTaoBridge.sendPointer(handle, 1, 20f, 20f, 1, 0)
                    NativeTaoBridge.sendPointer(handle, 2, 20f, 20f, 1, 256)
                    // Sends the key as event kinds 1 then 2 with its code point, or 0 for keys
                    // that type nothing.
                    fun key(vkCode: Int, codePoint: Int = 0) {
                        NativeTaoBridge.sendKey(handle, 1, vkCode, codePoint, 0)
                        NativeTaoBridge.sendKey(handle, 2, vkCode, codePoint, 0)
                    }
                    "abc".forEach { key(KeyEvent.getExtendedKeyCodeForChar(it.code), it.code) }
                    key(KeyEvent.VK_BACK_SPACE)
                    key(KeyEvent.VK_HOME)
                    key(KeyEvent.VK_X, 'x'.code)
                    awaitUntil("edited text") { field.text.toString() == "xab" }
                    exitApplication()
                }
            }
        }
    }

    @Test
    fun aWindowWhosePopupForGoesNullLosesItsOwner() {
        val ownerState = state()
        val popupState = state()
        var popupFor by mutableStateOf<TaoWindow?>(null)
        testApplication {
            DecoratedWindow(onCloseRequest = {}, state = ownerState) {
                // The owner's window is known only inside its own content, so popupFor is
                // published from an effect and the second window recomposes with it.
                LaunchedEffect(Unit) { popupFor = window }
            }
            DecoratedWindow(onCloseRequest = {}, state = popupState, popupFor = popupFor) {
                LaunchedEffect(Unit) {
                    awaitUntil("owner") { popupFor != null && NativeTaoBridge.nativeOwner(window.handle) == popupFor!!.handle }
                    popupFor = null
                    // Setting popupFor back to null must clear the native owner to 0.
                    awaitUntil("no owner") { NativeTaoBridge.nativeOwner(window.handle) == 0L }
                    exitApplication()
                }
            }
        }
    }

    @Test
    fun leavingCompositionClosesTheWindowAndContentChangesPresentFrames() {
        var show by mutableStateOf(true)
        var color by mutableStateOf(Color.Red)
        // Written during the window's composition; 0 means the window has not composed yet.
        var handle = 0L
        val windowState = state()
        testApplication {
            if (show) {
                DecoratedWindow(onCloseRequest = {}, state = windowState) {
                    Box(Modifier.fillMaxSize().background(color))
                    handle = window.handle
                }
            }
            // The effect sits outside the if, so it keeps running after the window leaves
            // composition.
            LaunchedEffect(Unit) {
                awaitUntil("first frame") { handle != 0L && NativeTaoBridge.nativeLastFrame(handle) != null }
                // The presented frame is 400 x 300 px, matching the 400 x 300 dp state.
                assertEquals(IntSize(400, 300), TaoPresentDiagnostics.lastPresentedPx(handle))
                // The frame's first entry is kept while the box is red and compared after the
                // switch to blue, so changed content must present a new frame.
                val red = NativeTaoBridge.nativeLastFrame(handle)!![0]
                color = Color.Blue
                awaitUntil("new frame") { NativeTaoBridge.nativeLastFrame(handle)!![0] != red }
                show = false
                // Removing the window from composition must destroy the native window and drop it
                // from TaoWindow.open.
                awaitUntil("window closed") { !NativeTaoBridge.nativeIsAlive(handle) }
                assertTrue(TaoWindow.open.none { it.handle == handle })
                exitApplication()
            }
        }
    }
}
