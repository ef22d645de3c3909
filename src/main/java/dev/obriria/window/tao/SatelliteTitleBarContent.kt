/*
 * Lays out a satellite's title-bar content in one of two arrangements, chosen by workspaceDrag.
 * Header and caption lambdas are read from State holders on each composition and invoked with the
 * same scope.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import dev.obriria.window.DecoratedWindowState
import dev.obriria.window.TitleBarScope

@Composable
internal fun TitleBarScope.SatelliteTitleBarContent(
    windowState: DecoratedWindowState,
    workspaceDrag: Boolean,
    scope: SatelliteScopeImpl,
    currentHeader: State<@Composable SatelliteScope.() -> Unit>,
    currentCaption: State<@Composable SatelliteScope.() -> Unit>,
) {
    // When true, only the header is composed, so the caption lambda is never invoked.
    if (workspaceDrag) {
        // In workspace mode, no drag area is placed on the satellite.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            currentHeader.value(scope)
        }
    } else {
        // Standard mode: drag handle for the header area, caption strip on the right.
        Row(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the header whatever width the fixed caption strip leaves; if the
            // row were 400 wide and the strip 100, the header would get 300.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight().satelliteDragHandle(scope),
                contentAlignment = Alignment.Center,
            ) {
                // The header sits inside the drag handle, so the handle wraps it.
                currentHeader.value(scope)
            }
            Box(
                modifier = Modifier.width(satelliteCaptionStripWidth).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // The caption is centred in a fixed-width strip spanning the row's full height.
                currentCaption.value(scope)
            }
        }
    }
}
