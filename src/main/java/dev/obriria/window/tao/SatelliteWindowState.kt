package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import dev.obriria.window.ExperimentalNucleusApi

/** Default initial size of a satellite window, in dp. */
public const val DEFAULT_SATELLITE_WIDTH_DP: Int = 320

/**
 * Default initial height of a satellite window, in dp; together with the width it gives a 320 x
 * 240 dp default size.
 */
public const val DEFAULT_SATELLITE_HEIGHT_DP: Int = 240

/**
 * Creates and remembers a [SatelliteWindowState].
 *
 * @param size the satellite window's initial size, in dp.
 * @param positioner the initial position strategy. Defaults to a [WindowPositioner] with its
 *   default arguments.
 * @param anchorRect the screen-space rectangle to anchor against, or `null` for none.
 */
@Composable
@ExperimentalNucleusApi
public fun rememberSatelliteWindowState(
    size: DpSize = DpSize(DEFAULT_SATELLITE_WIDTH_DP.dp, DEFAULT_SATELLITE_HEIGHT_DP.dp),
    positioner: WindowPositioner? = WindowPositioner(),
    anchorRect: DpRect? = null,
): SatelliteWindowState =
    remember { SatelliteWindowState(size, positioner, anchorRect) }
