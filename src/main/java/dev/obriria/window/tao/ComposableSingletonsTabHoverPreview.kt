/*
 * Keeps one shared lambda that renders TabHoverPreviewCard and hands it its TabHoverPreviewScope
 * receiver.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.Composable

internal object ComposableSingletonsTabHoverPreview {
    val DefaultContent: @Composable TabHoverPreviewScope.() -> Unit = @Composable {
            TabHoverPreviewCard(this)
        }
}
