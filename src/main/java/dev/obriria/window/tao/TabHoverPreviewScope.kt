package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/** The scope of a hover preview card: the hovered [tab]. */
@ExperimentalNucleusApi
interface TabHoverPreviewScope {
    /**
     * The tab the pointer is resting on.
     */
    val tab: TabEntry
}
