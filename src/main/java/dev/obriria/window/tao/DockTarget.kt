package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/** Where a drop docks: on [side] of [host], before the panel at [index] there, or last for null. */
@ExperimentalNucleusApi
public data class DockTarget(val host: TaoWindow, val side: DockSide, val index: Int?)
