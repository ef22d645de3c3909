package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset

/** A drag session fed screen pointer positions in device px. */
internal interface ScreenDrag {
    fun update(pointerScreenPx: Offset)
    /**
     * The final pointer position is passed so the drop lands where the pointer was released.
     */
    fun end(pointerScreenPx: Offset)
    fun cancel()
}
