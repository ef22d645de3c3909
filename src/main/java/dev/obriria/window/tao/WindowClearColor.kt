package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import dev.obriria.window.ClearColorLayersDisposer

/**
 * Clears the window's frames to [color] (and lets its chrome follow it) while this is composed, as
 * on macOS and Windows; elsewhere it does nothing.
 */
@Composable
fun WindowClearColor(color: Color) {
    val layers = LocalWindowClearColorLayers.current
    // The key stays the same for this composition, so a colour change replaces this layer instead
    // of stacking another.
    val key = remember { Any() }
    DisposableEffect(layers, color) {
        layers?.setContent(key, color.toArgb())
        // Disposal, on leaving or on a change of layers or colour, clears this key's layer before
        // any new colour is set.
        ClearColorLayersDisposer(layers, key)
    }
}
