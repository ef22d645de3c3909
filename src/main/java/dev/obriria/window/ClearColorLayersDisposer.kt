/*
 * Effect cleanup that clears the content stored under one key in the window's clear-color layers;
 * null layers make it do nothing.
 */
package dev.obriria.window

import androidx.compose.runtime.DisposableEffectResult
import dev.obriria.window.tao.WindowClearColorLayers

internal class ClearColorLayersDisposer(
    private val clearColorLayers: WindowClearColorLayers?,
    private val clearColorKey: Any?,
) : DisposableEffectResult {
    override fun dispose() {
        clearColorLayers?.clearContent(clearColorKey)
    }
}
