package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset

/**
 * Strategy for how the transfer gesture begins: it only decides when the drag starts.
 */
interface TransferDragGesture {
    fun onStart(pressPosition: Offset) {}

    /** Return true to hand the drag on from here; false keeps the gesture waiting. */
    fun onDrag(position: Offset): Boolean = true

    /**
     * The released flag separates a pointer release from the gesture being abandoned.
     */
    fun onEnd(released: Boolean) {}

    /** The drag starts on the press itself, with no gating. */
    object Immediate : TransferDragGesture
}
