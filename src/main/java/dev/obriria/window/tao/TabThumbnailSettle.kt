package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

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
