package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/** The scope of a tab's content. */
@ExperimentalNucleusApi
interface TabScope {
    /**
     * The tab whose content is being composed.
     */
    val tab: TabEntry
}
