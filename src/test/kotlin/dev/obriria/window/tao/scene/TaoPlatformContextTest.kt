/*
 * Checks what TaoComposeSceneHost reports to the IME, through nativeImeDocument and
 * nativeImeCursorRect, while a focused BasicTextField changes. The host renders on each redraw
 * callback. The test edits the field's value and visibility through snapshot state and polls the
 * reported strings until they match.
 */
package dev.obriria.window.tao.scene

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.awaitUntil
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.testApplication
import kotlin.test.Test

class TaoPlatformContextTest {
    @Test
    fun imeGetsTheDocumentAroundTheSelectionAndEachCursorRect() = testApplication {
        val parent = rememberCompositionContext()
        LaunchedEffect(Unit) {
            val window = TaoWindow(NativeTaoBridge.nativeCreateWindow("ime", 0, 0, 400, 300, NativeTaoBridge.FLAG_ENABLED))
            val host = TaoComposeSceneHost(window, TaoWindowInfo(), false, { null }, { null })
            NativeTaoBridge.nativeSetEventCallback(window.handle, object : NativeTaoBridge.EventCallback {
                override fun onRedraw() = host.render()
            })
            NativeTaoBridge.nativeSetVisible(window.handle, true)
            val text = "a".repeat(1000)
            // The selection is reversed, 305 to 300, yet the document reports it start first, as
            // 300:305.
            var value by mutableStateOf(TextFieldValue(text, TextRange(305, 300)))
            var shown by mutableStateOf(true)
            val focus = FocusRequester()
            host.setContent(parent) {
                if (shown) {
                    BasicTextField(value, { value = it }, Modifier.focusRequester(focus))
                    LaunchedEffect(Unit) { focus.requestFocus() }
                }
            }
            fun document() = NativeTaoBridge.nativeImeDocument(window.handle)
            fun cursorRect() = NativeTaoBridge.nativeImeCursorRect(window.handle)?.toList()
            // The format is slice start, selection start, selection end, then slice text; the
            // slice runs from 172 = 300 - 128 to 433 = 305 + 128.
            awaitUntil("document") { document() == "172:300:305:" + text.substring(172, 433) }
            val rect = cursorRect()
            value = TextFieldValue(text, TextRange(0))
            // The caret at 0 must give a cursor rect different from the one at the old selection.
            awaitUntil("new cursor rect") { rect != null && cursorRect() != rect }

            // Slice edges inside a surrogate pair widen to keep the pair whole.
            val pairs = "a".repeat(171) + "\uD83D\uDE00" + "a".repeat(259) + "\uD83D\uDE00" + "a".repeat(100)
            value = TextFieldValue(pairs, TextRange(300, 305))
            // The first pair sits at 171..172, so a start at 172 widens to 171; the second pair
            // sits at 432..433, so an end at 433 widens to 434.
            awaitUntil("widened document") { document() == "171:300:305:" + pairs.substring(171, 434) }

            shown = false
            // Once the field leaves the composition, the document reads offset 0, selection -1, -1
            // and no text.
            awaitUntil("cleared document") { document() == "0:-1:-1:" }
            host.close()
            exitApplication()
        }
    }
}
