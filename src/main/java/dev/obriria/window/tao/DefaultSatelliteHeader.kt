/*
 * Renders the default satellite header: one row where the title takes the width the buttons leave,
 * then a Dock or Float button chosen from the satellite's state, then a close button.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The satellite's title, with buttons to float or dock it and to close it. */
@Composable
internal fun DefaultSatelliteHeader(scope: SatelliteScope) {
    Row(
        Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight(1f) the title shrinks before the buttons do, and maxLines = 1 keeps it
        // within the 28 dp row.
        BasicText(scope.satellite.title, Modifier.weight(1f), maxLines = 1)
        // A floating satellite always gets Dock, and a docked one gets Float only when it is
        // floatable; otherwise no toggle shows.
        if (!scope.isDocked) HeaderButton("Dock") { scope.dock() }
        else if (scope.satellite.isFloatable) HeaderButton("Float") { scope.undock() }
        // The close button shows in every state.
        HeaderButton("\u2715") { scope.close() }
    }
}

@Composable
private fun HeaderButton(label: String, onClick: () -> Unit) {
    // Padding is applied after clickable, so the hit area includes it.
    BasicText(label, Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp))
}
