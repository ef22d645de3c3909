package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Size

/** One drag of a transfer payload. */
interface TransferDrag {
    val title: String
    val ghostSource: TransferGhostSource
    val ghostSizePx: Size
    /**
     * Finishes this drag; cancel abandons it instead.
     */
    fun end()
    fun cancel()
}
