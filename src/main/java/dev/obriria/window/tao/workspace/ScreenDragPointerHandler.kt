package dev.obriria.window.tao.workspace

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

import dev.obriria.window.tao.TaoWindow

/**
 * Pointer-input handler for one drag source. Runs the screen-space press → drag → release gesture
 * inside an [awaitEachGesture] block.
 *
 * `begin` is read through a [State] so each press uses the current callback.
 */
internal class ScreenDragPointerHandler(
    private val window: TaoWindow,
    private val containerSize: IntSize,
    private val coordinatesState: MutableState<LayoutCoordinates?>,
    private val currentBegin: State<(TaoWindow, Offset) -> ScreenDrag?>,
) : PointerInputEventHandler {
    /** Maps a handle-local position to screen pixels, or null when layout or window bounds are unknown. */
    private fun screenPx(local: Offset): Offset? {
        // Unattached handle: no screen position can be derived yet, so the gesture gets null
        // instead of a guessed point.
        val coordinates = coordinatesState.value ?: return null
        val inWindow = coordinates.localToWindow(local)
        // Window bounds can be unknown, for example before the native window exists; null
        // propagates to the gesture.
        val outer = window.outerBoundsPx() ?: return null
        // Screen point is client origin plus window-relative offset, e.g. origin (100, 50) plus
        // (20, 10) gives (120, 60).
        return clientOriginPx(outer, containerSize) + inWindow
    }

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Settings are captured fresh for each gesture, so layout changes since the last press
            // apply; null while unattached.
            val settings = coordinatesState.value?.let { captureScreenGestureSettings(it) }
            with(CrossWindowDragGesture(
                window = window,
                localToScreen = ::screenPx,
                beginProvider = { startScreenPx -> currentBegin.value(window, startScreenPx) },
                settings = settings,
            )) { invoke() }
        }
    }
}
