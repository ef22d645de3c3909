package dev.obriria.window.tao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val DragPreviewAccent = Color(0xFF3D7EFF)

/** What a drag shows: a zone a drop would dock into, or the place a dragged panel left. */
@Composable
internal fun DragPreviewSurface(
    modifier: Modifier,
    isZoneHint: Boolean,
    content: @Composable BoxScope.() -> Unit = ComposableSingletonsDragPreviewDefaults.EmptyContent,
) {
    // A zone hint is filled at 0.3 alpha with a 2 dp border; a placeholder is fainter, at 0.1
    // alpha with a 1 dp border. Both borders use 0.7 alpha.
    Box(
        modifier
            .background(DragPreviewAccent.copy(alpha = if (isZoneHint) 0.3f else 0.1f))
            .border(if (isZoneHint) 2.dp else 1.dp, DragPreviewAccent.copy(alpha = 0.7f)),
        content = content,
    )
}
