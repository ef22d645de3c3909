package dev.obriria.window.tao.scene

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformDragAndDropManager
import androidx.compose.ui.platform.PlatformInsets
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformWindowInsets
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.text.input.TextFieldValue

import dev.obriria.window.tao.event.toTaoCursorIconCode
import dev.obriria.window.tao.ffi.NativeTaoBridge

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Per-window [PlatformContext] for tao windows.
 *
 * Supplies the platform-level facilities Compose needs at the render layer: window insets,
 * [WindowInfo], drag-and-drop, text toolbar, pointer icons, and text-input session management.
 *
 * @param windowHandle the native window handle.
 * @param topInsetPx returns the top inset in pixels, reported as the system bars and caption bar insets.
 * @param scaleProvider returns the current scene scale factor; backs [sceneScale].
 */
internal class TaoPlatformContext(
    private val windowHandle: Long,
    private val topInsetPx: () -> Int,
    private val scaleProvider: () -> Float,
    override val windowInfo: WindowInfo,
    override val semanticsOwnerListener: PlatformContext.SemanticsOwnerListener? = null,
    dragAndDropManager: PlatformDragAndDropManager,
    textToolbar: TextToolbar,
    /**
     * Called with the request when a text-input session starts ([startInputMethod] entered)
     * and with null when it ends.
     */
    private val onInputSession: (PlatformTextInputMethodRequest?) -> Unit,
    /** Whether the rendered scene is transparent. */
    override val isWindowTransparent: Boolean = false,
) : TaoPlatformContextBase() {
    override val dragAndDropManager: PlatformDragAndDropManager = dragAndDropManager

    override val sceneScale: Float
        get() = scaleProvider()

    override val textToolbar: TextToolbar = textToolbar

    @OptIn(ExperimentalComposeUiApi::class)
    override val windowInsets: PlatformWindowInsets =
        object : PlatformWindowInsets {
            override val systemBars: PlatformInsets =
                PlatformInsets(getTop = topInsetPx)
            override val captionBar: PlatformInsets
                get() = systemBars
        }

    override fun setPointerIcon(pointerIcon: PointerIcon) {
        NativeTaoBridge.setCursorIcon(windowHandle, mapPointerIcon(pointerIcon))
    }

    override suspend fun startInputMethod(request: PlatformTextInputMethodRequest): Nothing {
        // Activated before the session callback and before the try, so the finally only
        // deactivates a context that exists.
        val inputContextToken = NativeTaoBridge.nativeActivateInputContext(windowHandle)
        onInputSession(request)
        try {
            // Combine two concerns in a single session:
            // 1. Cursor rect → OS candidate popup anchor.
            // 2. Document text + selection → native IME client ↔ Compose TextField source of truth.
            coroutineScope {
                launch {
                    snapshotFlow { request.focusedRectInRoot() }
                        .collect { rect ->
                            rect?.let {
                                // Converts edge coordinates to origin plus width and height; a
                                // null rect sends nothing.
                                NativeTaoBridge.nativeSetImeCursorRect(
                                    windowHandle,
                                    it.left,
                                    it.top,
                                    (it.right - it.left),
                                    (it.bottom - it.top),
                                )
                            }
                        }
                }
                launch {
                    // Push every new [TextFieldValue] of the request into the native IME document.
                    snapshotFlow { request.value() }
                        .collect { pushImeDocument(windowHandle, it) }
                }
                // Keeps the scope alive until the caller cancels, so this function never returns
                // normally, matching its Nothing return type.
                awaitCancellation()
            }
        } finally {
            // Clears the native IME document with an empty text, zero offset and a -1 selection,
            // so no stale text remains after the session ends; runs even on cancellation.
            NativeTaoBridge.nativeSetImeDocument(windowHandle, "", 0, -1L, -1L)
            // Deactivates with the same token returned at activation, after the document is
            // cleared.
            NativeTaoBridge.nativeDeactivateInputContext(windowHandle, inputContextToken)
            // Reported last, so the listener sees null only once native teardown has run.
            onInputSession(null)
        }
    }

    private fun pushImeDocument(windowHandle: Long, value: TextFieldValue) {
        val text = value.text
        // min/max order a reversed selection, so selStart <= selEnd always holds here.
        val selStart = value.selection.min
        val selEnd = value.selection.max
        // Send at most 128 chars on each side of the selection, and widen an edge that falls
        // inside a surrogate pair so the slice never splits a code point.
        val neighborhood = IME_DOCUMENT_WINDOW_UTF16
        // Example: selection 300..305 in 1000 chars gives the window 172..433.
        var windowStart = (selStart - neighborhood).coerceAtLeast(0)
        var windowEnd = (selEnd + neighborhood).coerceAtMost(text.length)
        // An edge that lands on a low surrogate is moved one char left onto its high surrogate;
        // index 0 needs no check.
        if (windowStart in 1 until text.length && text[windowStart].isLowSurrogate()) windowStart -= 1
        // The end is exclusive, so a low surrogate at windowEnd means the pair straddles the edge;
        // widening by one keeps it whole. windowEnd == text.length skips the check.
        if (windowEnd in 1 until text.length && text[windowEnd].isLowSurrogate()) windowEnd += 1
        val slice = text.substring(windowStart, windowEnd)
        // Selection offsets are absolute in the full text, not relative to the slice; windowStart
        // lets the native side map between them.
        NativeTaoBridge.nativeSetImeDocument(
            windowHandle,
            slice,
            windowStart.toLong(),
            selStart.toLong(),
            selEnd.toLong(),
        )
    }

    private fun mapPointerIcon(icon: PointerIcon): Int = icon.toTaoCursorIconCode()
}
