package dev.obriria.window.tao.popup

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect

// Screen geometry used to clamp popups: the parent content origin and the available work areas,
// all in screen pixels.
public class PopupScreenGeometry(
    public val parentContentOriginPx: IntOffset,
    public val workAreasPx: List<IntRect>,
)
