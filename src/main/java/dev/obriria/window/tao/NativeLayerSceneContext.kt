/*
 * Wraps a ComposeSceneContext, delegating every member to base except createLayer, which passes
 * all four layer arguments to layerFactory unchanged.
 */
package dev.obriria.window.tao

import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** [base] with its popup layers made by [layerFactory], as the window's native popup layers. */
internal class NativeLayerSceneContext(
    private val base: ComposeSceneContext,
    private val layerFactory: (Density, LayoutDirection, Boolean, Boolean) -> ComposeSceneLayer,
) : ComposeSceneContext by base {
    /**
     * Every layer the scene asks for is built by layerFactory, so base's own createLayer is never
     * called from here.
     */
    override fun createLayer(
        density: Density,
        layoutDirection: LayoutDirection,
        focusable: Boolean,
        consumePointerInputOutside: Boolean,
    ): ComposeSceneLayer = layerFactory(density, layoutDirection, focusable, consumePointerInputOutside)
}
