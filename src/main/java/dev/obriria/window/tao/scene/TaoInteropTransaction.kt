package dev.obriria.window.tao.scene

/**
 * The native change that must land in the same frame as the Metal content presented with it (the
 * layer's new size after the window resized); [performTransaction] runs it inside that present.
 */
internal class TaoInteropTransaction(private val change: (() -> Unit)?) {
    /** While frames bring a change, the host keeps presenting in a transaction. */
    val isInteropActive: Boolean get() = change != null

    /**
     * Runs the change each time it is called; a frame with no change does nothing.
     */
    fun performTransaction() {
        change?.invoke()
    }
}
