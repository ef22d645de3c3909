/*
 * Holds the title bar's colours and sizes as an immutable data class. Default is one shared
 * instance with every default, and variants come from copy(). TitleBar paints background while the
 * window is active and inactiveBackground otherwise.
 */
package dev.obriria.window.styling

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colours and sizes of a title bar and its window-control buttons. */
@Immutable
data class TitleBarStyle(
    val height: Dp = 36.dp,
    val background: Color = Color(0xFFE8E8EC),
    val inactiveBackground: Color = Color(0xFFF4F4F6),
    val content: Color = Color(0xFF1E1E22),
    val buttonWidth: Dp = 46.dp,
    val buttonHovered: Color = Color(0xFFD0D0D6),
    val buttonPressed: Color = Color(0xFFB4B4BC),
    val closeHovered: Color = Color(0xFFE81123),
    val closePressed: Color = Color(0xFFA50E1C),
    val disabledContent: Color = Color(0xFF9E9EA6),
) {
    companion object {
        val Default: TitleBarStyle = TitleBarStyle()
    }
}
