package dev.obriria.window.tao.popup

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect

/**
 * One popup placement snapshot; TaoPopupDiagnostics.record keeps only the most recent one,
 * replacing the previous record rather than queuing it.
 */
public class PopupFrameRecord(
    // Popup bounds in parent-window pixels.
    public val boundsInWindowPx: IntRect,

    // Popup frame rect in screen pixels.
    public val frameOnScreenPx: IntRect,

    // Popup content (client) rect in screen pixels.
    public val contentOnScreenPx: IntRect,

    // Offset applied to keep the popup inside a screen work area.
    public val clampOffsetPx: IntOffset,

    // Native handle of the popup's panel/window.
    public val panelHandle: Long,
)
