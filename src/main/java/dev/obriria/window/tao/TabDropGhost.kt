package dev.obriria.window.tao

import androidx.compose.ui.unit.Dp
import dev.obriria.window.ExperimentalNucleusApi

/**
 * A dragged tab's placeholder within a group: the slot it takes ([index]), its measured
 * [width] and its [title].
 */
@ExperimentalNucleusApi
public data class TabDropGhost(val index: Int, val width: Dp, val title: String)
