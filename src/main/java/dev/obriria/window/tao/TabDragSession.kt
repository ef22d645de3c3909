package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset

import dev.obriria.window.ExperimentalNucleusApi

/**
 * One cross-strip tab drag, fed with pointer positions in screen px. Forward the
 * gesture to [update] and finish it with [end] or [cancel].
 */
@ExperimentalNucleusApi
public interface TabDragSession {
    /** Moves the drag to [pointerScreenPx]. */
    public fun update(pointerScreenPx: Offset)

    /** Ends the drag at [pointerScreenPx]. */
    public fun end(pointerScreenPx: Offset)

    /** Abandons the drag. */
    public fun cancel()
}
