/*
 * Tests TaoComposeSceneHostWindows on a native window created inside a running application.
 * withHost builds the host, hands it to the check, closes it and exits. The first two tests cover
 * how native view attachments and forwarded pointer presses are counted. The last covers
 * resolveChromeDark, which needs no window.
 */
package dev.obriria.window.tao.scene

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.input.pointer.PointerButton
import dev.obriria.window.WindowAppearanceMode
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.resolveChromeDark
import dev.obriria.window.tao.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TaoComposeSceneHostWindowsTest {
    private fun withHost(check: (TaoComposeSceneHostWindows) -> Unit) = testApplication {
        LaunchedEffect(Unit) {
            val window = TaoWindow(NativeTaoBridge.nativeCreateWindow("win", 0, 0, 400, 300, NativeTaoBridge.FLAG_ENABLED))
            val host = TaoComposeSceneHostWindows(window, TaoWindowInfo(), false, { null }, { null })
            check(host)
            host.close()
            exitApplication()
        }
    }

    @Test
    fun attachAndDetachKeepTheBlendingAndTheCountPaired() = withHost { host ->
        val views = host.nativeViewHost
        views.attach(7, "a")
        views.attach(8, "b")
        // Two distinct views are attached, so the count is 2.
        assertEquals(2, host.attachedNativeViewCount)
        views.detach(7, "a")
        views.detach(8, "b")
        // A third detach for 8 matches no attach.
        views.detach(8, "b")
        assertEquals(0, host.attachedNativeViewCount)
        assertFalse(host.nativeViewBlending.isActive)
        // The unmatched detach took nothing below zero: one attach blends again.
        views.attach(9, "c")
        assertEquals(1, host.attachedNativeViewCount)
        assertTrue(host.nativeViewBlending.isActive)
    }

    @Test
    fun forwardedPressesMapTheirButtonsAndEndWhenNoViewTakesTheNextEvent() = withHost { host ->
        val views = host.nativeViewHost
        // Three presses for view 7 with different button arguments; each adds its button to
        // forwardedNativeButtons.
        views.dispatchPointerToNative(7, 1, 0f, 0f, 2, true)
        views.dispatchPointerToNative(7, 1, 0f, 0f, 3, true)
        views.dispatchPointerToNative(7, 1, 0f, 0f, 1, true)
        views.dispatchPointerToNative(7, 0, 0f, 0f, 2, true)
        assertEquals(setOf(PointerButton.Secondary, PointerButton.Tertiary, PointerButton.Primary), host.forwardedNativeButtons)
        // No redispatch is pending once the forwarded events are handled.
        assertFalse(host.nativePointerRedispatchInFlight)
        // An event sent to the host itself, taken by no native view, clears the forwarded set.
        host.onPointer(0, 5f, 5f, 0, 0)
        assertTrue(host.forwardedNativeButtons.isEmpty())
    }

    @Test
    fun chromeIsDarkAsTheModeSaysOrOnADarkClearColour() {
        val black = 0xFF000000.toInt()
        val white = 0xFFFFFFFF.toInt()
        assertTrue(resolveChromeDark(WindowAppearanceMode.Auto, black))
        assertFalse(resolveChromeDark(WindowAppearanceMode.Auto, white))
        // A clear colour of 0 counts as not dark under Auto, the same as white.
        assertFalse(resolveChromeDark(WindowAppearanceMode.Auto, 0))
        assertFalse(resolveChromeDark(WindowAppearanceMode.Light, black))
        // An explicit mode overrides the clear colour either way.
        assertTrue(resolveChromeDark(WindowAppearanceMode.Dark, white))
    }
}
