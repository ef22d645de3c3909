package dev.obriria.window.tao

import androidx.compose.ui.geometry.Rect

import dev.obriria.window.ExperimentalNucleusApi

/**
 * The ghost mirror of a dragged tab: the [tab], its on-screen rectangle in px
 * and the scale factor it is drawn with.
 */
@ExperimentalNucleusApi
public data class TabDragGhost(
    val tab: TabEntry,
    val screenRectPx: Rect,
    val scaleFactor: Float,
)
