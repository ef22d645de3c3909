/*
 * Draws the drop-zone hint for one host. When the workspace's zone hint names this host, a strip
 * DOCK_ZONE_WIDTH_DP thick is aligned to the hinted side of the enclosing box and filled by hint.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows [hint] over the drop zone of [host] that the workspace's live drag is over. */
@Composable
internal fun BoxScope.DockZoneHints(
    workspace: SatelliteWorkspace,
    host: TaoWindow,
    hint: @Composable () -> Unit = ComposableSingletonsDockZoneHints.ZoneHint,
) {
    // Returns early, drawing nothing, when there is no hint or the hint belongs to another host.
    val side = workspace.zoneHint?.takeIf { it.host == host }?.side ?: return
    val zone = if (side.isVertical) Modifier.fillMaxHeight().width(DOCK_ZONE_WIDTH_DP.dp)
    else Modifier.fillMaxWidth().height(DOCK_ZONE_WIDTH_DP.dp)
    // Each side maps to the centre of the matching box edge. Start and End flip in right-to-left
    // layouts.
    val edge = when (side) {
        DockSide.Left -> Alignment.CenterStart
        DockSide.Right -> Alignment.CenterEnd
        DockSide.Top -> Alignment.TopCenter
        DockSide.Bottom -> Alignment.BottomCenter
    }
    Box(Modifier.align(edge).then(zone)) { hint() }
}
