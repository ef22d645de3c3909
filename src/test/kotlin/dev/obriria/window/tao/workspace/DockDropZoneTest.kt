package dev.obriria.window.tao.workspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DockDropZoneTest {
    // A left strip with slots reaching into the band beside it; the middle slot is empty.
    private val zone = DockDropZone(
        strip = Rect(0f, 0f, 48f, 800f),
        slots = listOf(Rect(0f, 99f, 300f, 101f), Rect(0f, 300f, 300f, 300f), Rect(0f, 499f, 300f, 501f)),
    )

    @Test
    fun aZoneHoldsItsStripAndSlotsAndPicksTheNearestNonEmptySlot() {
        assertTrue(Offset(10f, 700f) in zone)
        // This point is outside the strip but inside the third slot (y 499 to 501).
        assertTrue(Offset(200f, 500f) in zone)
        // This point only touches the empty slot, so it is outside the zone.
        assertFalse(Offset(200f, 300f) in zone)
        assertEquals(0, zone.slotAt(Offset(200f, 150f)))
        // The empty slot at y 300 is nearest, but does not count.
        assertEquals(2, zone.slotAt(Offset(200f, 310f)))
        // A zone whose only slot is empty picks no slot.
        assertNull(DockDropZone(zone.strip, listOf(Rect.Zero)).slotAt(Offset(10f, 10f)))
    }
}
