package dev.obriria.window.tao

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import dev.obriria.window.ExperimentalNucleusApi

/** Default gap, in dp. */
private const val DEFAULT_GAP_DP = 12

/** Where a satellite renders: in a window of its own, or docked on a side of a host window. */
@ExperimentalNucleusApi
public sealed interface SatellitePlacement {

    /**
     * In its own window of [size], placed by [positioner] against [anchorRect] (screen dp; null
     * anchors to the first host window). By default the window sits the default gap to the right
     * of the host. A null positioner leaves the position to the platform.
     */
    public data class Floating(
        val size: DpSize = DpSize(DEFAULT_SATELLITE_WIDTH_DP.dp, DEFAULT_SATELLITE_HEIGHT_DP.dp),
        val positioner: WindowPositioner? = WindowPositioner(offset = DpOffset(DEFAULT_GAP_DP.dp, 0.dp)),
        val anchorRect: DpRect? = null,
    ) : SatellitePlacement

    /** Docked on [side], at [index] in that side's order (past the end goes last). */
    public data class Docked(val side: DockSide, val index: Int = Int.MAX_VALUE) : SatellitePlacement
}
