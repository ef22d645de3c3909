package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult

/** Dispose result that does nothing. */
internal val NoOp = object : DisposableEffectResult {
    // Nothing to undo here, so disposing this result, even repeatedly, has no effect.
    override fun dispose() {}
}
