package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset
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

/**
 * A floating satellite window's [size] and where it goes: placed by [positioner] against
 * [anchorRect] (see [SatellitePlacement.Floating]). The open window keeps them current.
 */
@Stable
@ExperimentalNucleusApi
public class SatelliteWindowState(size: DpSize, positioner: WindowPositioner?, anchorRect: DpRect?) {
    public var size: DpSize by mutableStateOf(size)
    public var positioner: WindowPositioner? by mutableStateOf(positioner)
    public var anchorRect: DpRect? by mutableStateOf(anchorRect)

    /** Places the window's top-left exactly at [topLeft], in screen dp. */
    internal fun pinAt(topLeft: DpOffset) {
        positioner = Pinned
        anchorRect = DpRect(topLeft, DpSize.Zero)
    }
}

// Top-left at the anchor's top-left, left as it is.
private val Pinned = WindowPositioner(
    WindowAnchor.TopLeft, WindowAnchor.BottomRight, DpOffset.Zero, WindowConstraintAdjustment.None,
)
