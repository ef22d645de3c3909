package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/** Per-satellite layout fields. */
@ExperimentalNucleusApi
data class SatelliteSnapshot(
    val placement: SatellitePlacement,
    val isOpen: Boolean,
)
