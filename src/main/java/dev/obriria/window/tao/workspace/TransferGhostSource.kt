package dev.obriria.window.tao.workspace

import androidx.compose.ui.unit.IntRect

/**
 * What the ghost snapshots, in source-window device pixels:
 *
 *  - [WholeWindow] — the whole source window.
 *  - [Region] — only the given rect of the source window.
 *  - [None] — no ghost at all.
 */
sealed interface TransferGhostSource {
    data object WholeWindow : TransferGhostSource

    /**
     * The rect is in source-window device pixels, not shared-composition pixels.
     */
    data class Region(val rectPx: IntRect) : TransferGhostSource

    /**
     * Selects no snapshot, so no ghost is shown during the transfer.
     */
    data object None : TransferGhostSource
}
