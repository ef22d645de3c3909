/*
 * Draws one title-bar control button as a box that is the style's button width wide and fills the
 * bar's height, with a 10 dp canvas centred in it. The hoverable and clickable modifiers share one
 * interaction source, so the hovered and pressed flags read from it pick both the box's background
 * and the glyph's ink. The glyph is then stroked in that ink with 1 dp lines by the private
 * drawing helper.
 */
package dev.obriria.window.tao.deco

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import dev.obriria.window.styling.TitleBarStyle

/** The glyph a window-control button draws. */
internal enum class ControlGlyph { Minimize, Maximize, Restore, Close, LeaveFullscreen }

/**
 * One window-control button: its background tells normal, hovered and pressed apart (close in
 * red), and a disabled button draws its glyph dimmed and takes no clicks.
 */
@Composable
internal fun WindowControlButton(
    glyph: ControlGlyph,
    style: TitleBarStyle,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Remembered, so the same source survives recomposition; a fresh source on each pass would
    // drop the hover and press state that the colours depend on.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val isClose = glyph == ControlGlyph.Close
    // Pressed is tested before hovered, because a pressed button is normally hovered as well. A
    // disabled button stays transparent whatever the pointer does.
    val background = when {
        !enabled -> Color.Transparent
        pressed -> if (isClose) style.closePressed else style.buttonPressed
        hovered -> if (isClose) style.closeHovered else style.buttonHovered
        else -> Color.Transparent
    }
    val ink = when {
        !enabled -> style.disabledContent
        // Over the close button's hovered or pressed background the glyph turns white; other
        // buttons keep the style's content colour in every enabled state.
        isClose && (hovered || pressed) -> Color.White
        else -> style.content
    }
    androidx.compose.foundation.layout.Box(
        Modifier.width(style.buttonWidth).fillMaxHeight().background(background)
            .hoverable(interaction, enabled)
            .clickable(interaction, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(10.dp)) { drawGlyph(glyph, ink) }
    }
}

/**
 * Coordinates are in the 10 dp canvas, with w and h its size in px, and every stroke is 1 dp wide.
 */
private fun DrawScope.drawGlyph(glyph: ControlGlyph, ink: Color) {
    val w = size.width
    val h = size.height
    val stroke = 1.dp.toPx()
    when (glyph) {
        ControlGlyph.Minimize -> drawLine(ink, Offset(0f, h / 2), Offset(w, h / 2), stroke)
        ControlGlyph.Maximize -> drawRect(ink, style = Stroke(stroke))
        ControlGlyph.Restore -> {
            // At 10 px, the box runs from (0, 2.5) with a size of 7.5 by 7.5. The two lines trace
            // the top and right edges of a second box shifted up and to the right, from (2.5, 0)
            // to (10, 0) and on to (10, 7.5).
            drawRect(ink, Offset(0f, h * 0.25f), size * 0.75f, style = Stroke(stroke))
            drawLine(ink, Offset(w * 0.25f, 0f), Offset(w, 0f), stroke)
            drawLine(ink, Offset(w, 0f), Offset(w, h * 0.75f), stroke)
        }
        ControlGlyph.Close -> {
            drawLine(ink, Offset.Zero, Offset(w, h), stroke)
            drawLine(ink, Offset(w, 0f), Offset(0f, h), stroke)
        }
        // The four half-lines all meet at the centre, so together they draw a cross spanning the
        // full width and height.
        ControlGlyph.LeaveFullscreen -> {
            drawLine(ink, Offset(0f, h / 2), Offset(w / 2, h / 2), stroke)
            drawLine(ink, Offset(w / 2, h / 2), Offset(w / 2, h), stroke)
            drawLine(ink, Offset(w / 2, 0f), Offset(w / 2, h / 2), stroke)
            drawLine(ink, Offset(w / 2, h / 2), Offset(w, h / 2), stroke)
        }
    }
}
