package dev.obriria.window.tao

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The colours that a window's content asks its frames to be cleared to, by key: the one set last
 * wins; with none left the window goes back to its own clear colour.
 */
internal class WindowClearColorLayers(private val base: Int, private val onChanged: (Int) -> Unit) {
    private val layers = LinkedHashMap<Any?, Int>()

    /** Sets [argb] for [key], above the colours already set. */
    fun setContent(key: Any?, argb: Int) {
        // Removing first moves a key that was set before to the top, so the newest call wins.
        layers.remove(key)
        layers[key] = argb
        onChanged(argb)
    }

    fun clearContent(key: Any?) {
        // Clearing an unknown key changes nothing. Otherwise the newest remaining colour applies,
        // or base once none is left.
        if (layers.remove(key) != null) onChanged(layers.values.lastOrNull() ?: base)
    }
}

/** The clear-colour layers of the window that the content is in; null where its host has none. */
internal val LocalWindowClearColorLayers: ProvidableCompositionLocal<WindowClearColorLayers?> = staticCompositionLocalOf { null }
