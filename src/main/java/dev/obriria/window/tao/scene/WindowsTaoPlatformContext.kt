/*
 * Connects a Compose scene to a native Tao window on Windows, reporting insets and scale through
 * supplied lambdas and mapping pointer icons to native cursor codes. While a text input session
 * runs, startInputMethod reports the request through onInputSession and keeps sending the focused
 * text rect to the native IME. When the session is cancelled, it reports null.
 */
package dev.obriria.window.tao.scene

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformDragAndDropManager
import androidx.compose.ui.platform.PlatformInsets
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformWindowInsets
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.WindowInfo

import dev.obriria.window.tao.event.toTaoCursorIconCode
import dev.obriria.window.tao.ffi.NativeTaoBridge

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Windows platform context for a Tao window: input method sessions and pointer icons.
 */
internal class WindowsTaoPlatformContext(
    private val windowHandle: Long,
    private val topInsetPx: () -> Int,
    private val scaleProvider: () -> Float,
    override val windowInfo: WindowInfo,
    override val semanticsOwnerListener: PlatformContext.SemanticsOwnerListener? = null,
    override val dragAndDropManager: PlatformDragAndDropManager,
    override val textToolbar: TextToolbar,
    private val onInputSession: (PlatformTextInputMethodRequest?) -> Unit = {},
    override val isWindowTransparent: Boolean = false
) : TaoPlatformContextBase() {
    override val windowInsets: PlatformWindowInsets =
        object : PlatformWindowInsets {
            // Only the top edge comes from topInsetPx, and the caption bar reports these same
            // insets.
            override val systemBars =
                PlatformInsets(
                    getTop = topInsetPx
                )
            override val captionBar: PlatformInsets
                get() = systemBars
        }

    override val sceneScale: Float
        get() = scaleProvider()

    // Returns Nothing, so it only ends by throwing, normally through cancellation; the finally
    // block then tells onInputSession that no session is active.
    override suspend fun startInputMethod(request: PlatformTextInputMethodRequest): Nothing {
        onInputSession(request)
        try {
            coroutineScope {
                launch {
                    // snapshotFlow emits again when the state read inside focusedRectInRoot
                    // changes, so the IME rect follows the caret.
                    snapshotFlow { request.focusedRectInRoot() }
                        .collect { updateComposition { focusedRectInRoot = it } }
                }
                // Holds the scope open until the session is cancelled, which also cancels the
                // collecting child.
                awaitCancellation()
            }
        } finally {
            onInputSession(null)
        }
    }

    /** Where the IME composition (its candidate window) is anchored, in root px. */
    private var focusedRectInRoot: Rect? = null

    // Applies [update] to the composition state, then hands its rect to the IME.
    private inline fun updateComposition(update: WindowsTaoPlatformContext.() -> Unit) {
        update()
        // A null rect sends nothing; otherwise Rect(10, 20, 110, 40) is sent as x 10, y 20, width
        // 100, height 20.
        focusedRectInRoot?.let { NativeTaoBridge.nativeSetImeCursorRect(windowHandle, it.left, it.top, it.width, it.height) }
    }

    override fun setPointerIcon(pointerIcon: PointerIcon) {
        NativeTaoBridge.setCursorIcon(windowHandle, mapPointerIcon(pointerIcon))
    }

    private fun mapPointerIcon(icon: PointerIcon): Int = icon.toTaoCursorIconCode()
}
