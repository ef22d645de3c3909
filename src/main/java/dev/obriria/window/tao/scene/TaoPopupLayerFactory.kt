package dev.obriria.window.tao.scene

import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Creates the scene layer that hosts a popup inside a Tao window.
 */
internal typealias TaoPopupLayerFactory =
    (Density, LayoutDirection, Boolean, CompositionContext) -> ComposeSceneLayer
