/*
 * Draws the default splitter for a dock band: a thin strip that runs along the band's length and
 * resizes the band through the drag gesture provided by the scope.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.obriria.window.ExperimentalNucleusApi

/** A thin line along the band's inner edge that resizes the band when dragged. */
@Composable
@ExperimentalNucleusApi
public fun DefaultDockSplitter(scope: DockSplitterScope) {
    // Left and Right bands get a full-height strip 4 dp wide, while Top and Bottom bands get a
    // full-width strip 4 dp high.
    val line = if (scope.side.isVertical) Modifier.fillMaxHeight().width(4.dp) else Modifier.fillMaxWidth().height(4.dp)
    // dockSplitterDrag is an extension declared inside the scope, so it is only callable within
    // the with block.
    Box(with(scope) { Modifier.dockSplitterDrag() }.then(line).background(Color(0x33000000)))
}
