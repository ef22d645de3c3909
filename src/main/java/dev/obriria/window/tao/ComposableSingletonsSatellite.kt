package dev.obriria.window.tao

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSatellite {
    val `lambda-1`: @Composable SatelliteScope.() -> Unit = @Composable {
            DefaultSatelliteHeader(this)
        }
    /**
     * Empty header slot: renders nothing, unlike the default header above.
     */
    val `lambda-2`: @Composable SatelliteScope.() -> Unit = @Composable {
        }
    /**
     * Pass-through wrapper: runs the given content unchanged, adding no decoration.
     */
    val `lambda-3`: @Composable TaoDecoratedWindowScope.(@Composable (() -> Unit)) -> Unit = { it: @Composable () -> Unit ->
            it()
        }
}
