/*
 * Provides one shared BoxScope content lambda that emits nothing, standing for empty drag-preview
 * content.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDragPreviewDefaults {
    val EmptyContent: @Composable BoxScope.() -> Unit = @Composable {
        }
}
