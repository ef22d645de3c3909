package dev.obriria.window.tao

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas held once, so each use passes the same instance instead of allocating
 * a new one per recomposition.
 */
internal object ComposableSingletonsDockLayout {
    val `lambda-1`: @Composable DockSplitterScope.() -> Unit = @Composable {
            DefaultDockSplitter(this)
        }
    val `lambda-2`: @Composable SatelliteScope.(@Composable (() -> Unit)) -> Unit = { it: @Composable () -> Unit ->
            it()
        }
    /**
     * Empty splitter: draws nothing, unlike the default one above.
     */
    val `lambda-3`: @Composable DockSplitterScope.() -> Unit = @Composable {
        }
    val `lambda-4`: @Composable SatelliteScope.(content: @Composable (() -> Unit)) -> Unit = { it: @Composable () -> Unit ->
            it()
        }
}
