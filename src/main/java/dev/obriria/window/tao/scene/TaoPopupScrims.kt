package dev.obriria.window.tao.scene

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

/**
 * Scrims of a window's native popup layers, in the order the layers opened. A layer's scrim dims
 * what lies below it: the main window and the layers opened before it.
 */
class TaoPopupScrims(private val onChanged: () -> Unit) {
    private val scrims = LinkedHashMap<Any, () -> Color?>()

    fun register(token: Any, color: () -> Color?) {
        // Registering a token again replaces its colour but keeps its place in the opening order.
        scrims[token] = color
        onChanged()
    }

    fun unregister(token: Any) {
        if (scrims.remove(token) != null) onChanged()
    }

    fun notifyChanged() = onChanged()

    /** Paints over the main window every scrim there is. */
    fun paint(canvas: Canvas, rect: Rect) = paintAll(scrims.values, canvas, rect)

    /** Paints over the layer [token] the scrims of the layers opened after it. */
    fun paintAbove(token: Any, canvas: Canvas, rect: Rect) =
        paintAll(scrims.entries.dropWhile { it.key !== token }.drop(1).map { it.value }, canvas, rect)

    /**
     * Painted in opening order, so a later layer's scrim lies over an earlier one; paintAbove
     * matches the token by identity and paints nothing for an unknown one.
     */
    private fun paintAll(colors: Collection<() -> Color?>, canvas: Canvas, rect: Rect) {
        for (color in colors) {
            // A null colour means that layer shows no scrim this frame.
            val c = color() ?: continue
            Paint().use { paint ->
                paint.color = c.toArgb()
                canvas.drawRect(rect, paint)
            }
        }
    }
}
