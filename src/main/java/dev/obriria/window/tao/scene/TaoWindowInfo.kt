/*
 * Keeps window focus, keyboard modifiers and container size as Compose snapshot state, so
 * composables reading these properties recompose when the owning window code assigns new values.
 * Nothing here computes them; each property only reads and writes its own state holder.
 */
package dev.obriria.window.tao.scene

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize

internal class TaoWindowInfo : WindowInfo {
    /**
     * Starts true, so the window counts as focused until something sets it to false.
     */
    private val isWindowFocusedState = mutableStateOf(true)
    private val keyboardModifiersState = mutableStateOf(PointerKeyboardModifiers())
    private val containerSizeState = mutableStateOf(IntSize.Zero)
    /**
     * Not derived from containerSize, so callers must update both sizes together to keep them in
     * step.
     */
    private val containerDpSizeState = mutableStateOf(DpSize.Zero)
    override var isWindowFocused: Boolean
        get() = isWindowFocusedState.value
        set(value) {
            isWindowFocusedState.value = value
        }
    override var keyboardModifiers: PointerKeyboardModifiers
        get() = keyboardModifiersState.value
        set(value) {
            keyboardModifiersState.value = value
        }
    override var containerSize: IntSize
        get() = containerSizeState.value
        set(value) {
            containerSizeState.value = value
        }
    override var containerDpSize: DpSize
        get() = containerDpSizeState.value
        set(value) {
            containerDpSizeState.value = value
        }
}
