/*
 * Maps a grab point in source px onto the ghost, which is twice the region's size. For example,
 * (150, 40) is 50, 20 into the region, which doubles to (100, 40), while (20, 400) lands outside
 * and clamps to (0, 100).
 */
package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import kotlin.test.Test
import kotlin.test.assertEquals

class TransferGhostTest {
    // A 100 x 50 px region at (100, 20) drawn at 200 x 100: scale 2.
    private val ghost = TransferGhost.of(Rect(100f, 20f, 200f, 70f), Size(200f, 100f))

    @Test
    fun theHotspotIsTheScaledGrabClampedOntoTheGhost() {
        assertEquals(Offset(100f, 40f), ghost.hotspotPx(Offset(150f, 40f)))
        assertEquals(Offset(0f, 100f), ghost.hotspotPx(Offset(20f, 400f)))
        assertEquals(Offset(100f, 12f), ghost.hotspotPx(null))
    }
}
