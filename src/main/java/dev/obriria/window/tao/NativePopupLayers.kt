package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.scene.TaoComposeSceneContextAccess
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Factory for native popup layers of the scene. When null, popups use the regular scene
 * context's layers.
 */
val LocalTaoNativePopupLayerFactory:
    ProvidableCompositionLocal<
        ((density: Density, layoutDirection: LayoutDirection, focusable: Boolean, consumePointerInputOutside: Boolean) -> ComposeSceneLayer)?,
    > = staticCompositionLocalOf { null }

@Composable
fun NativePopupLayers(content: @Composable () -> Unit) {
    // Only wrap the scene context when both the factory and the base context are present;
    // otherwise the content is composed unchanged.
    val layerFactory = LocalTaoNativePopupLayerFactory.current
    // The composition local is fetched once so the same key is both read and re-provided below.
    val local = TaoComposeSceneContextAccess.localComposeSceneContext()
    val base = local.current
    // Without a factory or a base context there is nothing to wrap, so content runs with the
    // existing scene context.
    if (layerFactory == null || base == null) {
        content()
        return
    }
    // The context is rebuilt only when the base context or the factory changes, so popups keep the
    // same wrapper across recompositions.
    val context = remember(base, layerFactory) { NativeLayerSceneContext(base, layerFactory) }
    CompositionLocalProvider(local provides context, content = content)
}
