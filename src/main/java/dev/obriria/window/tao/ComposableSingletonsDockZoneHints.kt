/*
 * Keeps one shared lambda that draws DragPreviewSurface in zone-hint mode. The surface fills all
 * the space its parent allows.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsDockZoneHints {
    val ZoneHint: @Composable () -> Unit = @Composable {
            DragPreviewSurface(
                modifier = Modifier.fillMaxSize(),
                isZoneHint = true
            )
        }
}
