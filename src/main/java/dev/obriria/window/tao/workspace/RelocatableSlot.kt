package dev.obriria.window.tao.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.movableContentOf

/**
 * Holds one piece of content as movable content, so its composition state survives when it is
 * shown in another place or window of the same application.
 */
class RelocatableSlot {
    /**
     * One instance per slot. Content given to a fresh movableContentOf would start with new state
     * rather than carrying the old one.
     */
    private val movable = movableContentOf { content: @Composable () -> Unit -> content() }

    /** Shows [content] here; its state moves along when the slot is shown elsewhere instead. */
    @Composable
    fun Content(content: @Composable () -> Unit) = movable(content)
}
