package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/**
 * Where a dragged tab would be dropped: the insertion slot [index] in [group].
 */
@ExperimentalNucleusApi
public data class TabDropTarget(val group: TabWindowGroup, val index: Int)
