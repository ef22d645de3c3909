package dev.obriria.window.tao

import androidx.compose.ui.input.key.KeyEvent

// Leaves every key event unhandled.
private object DecoratedDialogKeyFilterB : Function1<KeyEvent, Boolean> {
    /**
     * False lets the event continue to other handlers.
     */
    override fun invoke(event: KeyEvent): Boolean = false
}
