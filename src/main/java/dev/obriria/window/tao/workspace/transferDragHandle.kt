package dev.obriria.window.tao.workspace

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import dev.obriria.window.tao.TaoWindow

/**
 * Makes this element the handle of a transfer drag out of [window]: [gesture] decides when a press
 * becomes a drag; then [begin] gives the [TransferDrag], which the drop ends or anything else
 * cancels. Its ghost is drawn from [window]'s content or, without a capture, as its title on an
 * [accent] pill measured by [measurer]. [key] only joins the comparison that updates the handle.
 */
internal fun Modifier.transferDragHandle(
    key: Any?,
    window: TaoWindow,
    grab: GrabCoordinates,
    begin: () -> TransferDrag,
    accent: Color,
    measurer: TextMeasurer,
    gesture: TransferDragGesture = TransferDragGesture.Immediate,
): Modifier = this then TransferDragElement(key, window, grab, begin, accent, measurer, gesture)
