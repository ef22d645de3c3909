package dev.obriria.window.tao

import androidx.compose.ui.unit.Dp

import dev.obriria.window.ExperimentalNucleusApi

/** A snapshot of every satellite and the dock extents. */
@ExperimentalNucleusApi
data class SatelliteLayoutSnapshot(
    val satellites: Map<String, SatelliteSnapshot>,
    val dockExtents: Map<DockSide, Dp>,
)
