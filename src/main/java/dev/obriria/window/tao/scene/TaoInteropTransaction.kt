package dev.obriria.window.tao.scene

/**
 * The native changes that must land in the same frame as the Metal content presented with them (the
 * layer's new size after the window resized); [performTransaction] runs them inside that present.
 */
internal class TaoInteropTransaction(private val changes: List<() -> Unit>) {
    /** While frames bring changes, the host keeps presenting in a transaction. */
    val isInteropActive: Boolean get() = changes.isNotEmpty()

    fun performTransaction() = changes.forEach { it() }
}
