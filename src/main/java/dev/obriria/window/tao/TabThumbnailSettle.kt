package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.roundToInt

/**
 * On every thumbnail request of [tab], waits for the content to settle, then reduces [recorded]
 * into a smaller layer and stores the resulting bitmap as [tab]'s thumbnail.
 */
@Composable
internal fun settleTabThumbnail(tab: TabEntry, recorded: GraphicsLayer) {
    val reduced = rememberGraphicsLayer()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    LaunchedEffect(tab, recorded) {
        // collectLatest cancels a pending capture when a newer request arrives, so rapid requests
        // yield one capture after the last.
        snapshotFlow { tab.thumbnailRequest }.collectLatest {
            // The wait lets the content finish drawing before capture.
            delay(ThumbnailSettleMillis)
            // A null result leaves the previous thumbnail in place.
            reducedPicture(recorded, reduced, density, layoutDirection)?.let { tab.thumbnail = it }
        }
    }
}

/** How long a thumbnail request waits for the content to settle. */
private const val ThumbnailSettleMillis = 300L

private const val THUMBNAIL_WIDTH_PX = 240f

// The recorded content drawn at most THUMBNAIL_WIDTH_PX wide into [reduced], as a bitmap; null
// while nothing is recorded.
private suspend fun reducedPicture(
    recorded: GraphicsLayer,
    reduced: GraphicsLayer,
    density: Density,
    layoutDirection: LayoutDirection,
): ImageBitmap? {
    val size = recorded.size
    if (size.width <= 0 || size.height <= 0) return null
    val factor = minOf(1f, THUMBNAIL_WIDTH_PX / size.width)
    val reducedSize = IntSize((size.width * factor).roundToInt().coerceAtLeast(1), (size.height * factor).roundToInt().coerceAtLeast(1))
    reduced.record(density, layoutDirection, reducedSize) {
        scale(factor, factor, pivot = Offset.Zero) { drawLayer(recorded) }
    }
    return reduced.toImageBitmap()
}
