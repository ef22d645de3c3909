package dev.obriria.window.tao.workspace

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.geometry.Offset

/**
 * Where this event is, in px of the window whose scene it reached; the application's drag and drop
 * carries it as the event's native event.
 */
internal fun DragAndDropEvent.positionInWindowPx(): Offset = nativeEvent as? Offset ?: Offset.Unspecified
