package dev.obriria.window.tao.scene

import androidx.compose.runtime.snapshotFlow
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
 * Linux [PlatformContext] for a Tao-hosted Compose scene. Members not
 * overridden here fall back to the defaults declared in
 * [TaoPlatformContextBase]. The top inset comes from [topInsetPx], text
 * input sessions are reported through [onInputSession], and pointer icons
 * are forwarded to [NativeTaoBridge.setCursorIcon].
 */
internal class LinuxTaoPlatformContext(
    private val windowHandle: Long,
    private val topInsetPx: () -> Int,
    private val scaleProvider: () -> Float,
    override val windowInfo: WindowInfo,
    override val semanticsOwnerListener: PlatformContext.SemanticsOwnerListener?,
    override val dragAndDropManager: PlatformDragAndDropManager,
    override val textToolbar: TextToolbar,
    /**
     * Notifies the scene about the active text-input session. Called with
     * the current [PlatformTextInputMethodRequest] when a session starts,
     * `null` when it ends.
     */
    private val onInputSession: (PlatformTextInputMethodRequest?) -> Unit = {},
    /**
     * Whether the hosting window is transparent.
     */
    override val isWindowTransparent: Boolean,
) : TaoPlatformContextBase() {

    override val windowInsets: PlatformWindowInsets = object : PlatformWindowInsets {
        // The lambda is passed, not its value, so the top inset is read again whenever asked.
        override val systemBars: PlatformInsets = PlatformInsets({ 0 }, topInsetPx, { 0 }, { 0 })
        // The caption bar reuses the system-bar insets, so both report the same top value.
        override val captionBar get() = systemBars
    }

    // Read on every access, so scale changes take effect without rebuilding the context.
    override val sceneScale: Float
        get() = scaleProvider()

    /**
     * Hosts the session for one focused text-input field. Reports the
     * request through [onInputSession], then suspends until cancelled
     * while watching the focused rect.
     *
     * When the method ends, the `finally` clears the active session.
     */
    override suspend fun startInputMethod(
        request: PlatformTextInputMethodRequest,
    ): Nothing {
        // Reported before the watcher starts, so the scene sees the session even if the rect never
        // changes.
        onInputSession(request)
        try {
            coroutineScope {
                // Watch the focused rect while the session is active.
                launch {
                    // Each change of the focused rect re-sends the same request, so the scene can
                    // reposition the input method; the first value also fires once on start.
                    snapshotFlow { request.focusedRectInRoot() }
                        .collect { onInputSession(request) }
                }
                // The session only ends by cancellation, which is why this function can return
                // Nothing.
                awaitCancellation()
            }
        } finally {
            // Runs on cancellation or failure, so the scene is always told the session ended.
            onInputSession(null)
        }
    }

    override fun setPointerIcon(pointerIcon: PointerIcon) {
        NativeTaoBridge.setCursorIcon(windowHandle, mapPointerIcon(pointerIcon))
    }

    private fun mapPointerIcon(icon: PointerIcon): Int = icon.toTaoCursorIconCode()
}
