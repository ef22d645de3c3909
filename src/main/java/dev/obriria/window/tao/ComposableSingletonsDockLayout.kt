/*
 * Holds shared lambda values for dock layout slots. Two are splitters: one hands its
 * DockSplitterScope to DefaultDockSplitter, and the other emits nothing.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.Composable

internal object ComposableSingletonsDockLayout {
    val DefaultSplitter: @Composable DockSplitterScope.() -> Unit = @Composable {
            DefaultDockSplitter(this)
        }
    /**
     * Adds no wrapper or decoration, and runs the given content once. BandPanel below behaves the
     * same way.
     */
    val DefaultPanel: @Composable SatelliteScope.(@Composable (() -> Unit)) -> Unit = { content: @Composable () -> Unit ->
            content()
        }
    val EmptySplitter: @Composable DockSplitterScope.() -> Unit = @Composable {
        }
    val BandPanel: @Composable SatelliteScope.(content: @Composable (() -> Unit)) -> Unit = { content: @Composable () -> Unit ->
            content()
        }
}
