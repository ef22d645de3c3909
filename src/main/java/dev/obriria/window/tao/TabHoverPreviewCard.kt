/*
 * Draws the default hover card: a white, light-grey-bordered column padded 8dp, with the tab's
 * title above its thumbnail.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The default preview card: the tab's title over its thumbnail, once there is one. */
@Composable
internal fun TabHoverPreviewCard(scope: TabHoverPreviewScope) {
    Column(Modifier.background(Color.White).border(1.dp, Color.LightGray).padding(8.dp)) {
        BasicText(scope.tab.title)
        // Until the tab has a thumbnail, the card shows only the title; the image is capped at
        // 240dp wide and has no content description.
        scope.tab.thumbnail?.let { Image(it, null, Modifier.padding(top = 6.dp).widthIn(max = 240.dp)) }
    }
}
