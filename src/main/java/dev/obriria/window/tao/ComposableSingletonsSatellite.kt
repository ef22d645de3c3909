/*
 * Holds shared satellite lambdas: a header that passes its SatelliteScope to
 * DefaultSatelliteHeader, and a header that emits nothing.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSatellite {
    val DefaultHeader: @Composable SatelliteScope.() -> Unit = @Composable {
            DefaultSatelliteHeader(this)
        }
    val EmptyHeader: @Composable SatelliteScope.() -> Unit = @Composable {
        }
    /**
     * The frame only invokes its content, with no decoration around it.
     */
    val PassThroughFrame: @Composable TaoDecoratedWindowScope.(@Composable (() -> Unit)) -> Unit = { content: @Composable () -> Unit ->
            content()
        }
}
