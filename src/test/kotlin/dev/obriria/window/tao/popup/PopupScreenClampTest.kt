package dev.obriria.window.tao.popup

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import kotlin.test.Test
import kotlin.test.assertEquals

class PopupScreenClampTest {
    private val left = IntRect(0, 0, 1000, 800)
    private val right = IntRect(1000, 0, 2000, 800)

    /**
     * frame is in parent-content px, and origin places that content on screen.
     */
    private fun clamp(frame: IntRect, origin: IntOffset, vararg areas: IntRect) =
        popupScreenClampOffset(frame, PopupScreenGeometry(origin, areas.toList()))

    @Test
    fun withoutGeometryOrAFrameNothingMoves() {
        assertEquals(IntOffset.Zero, popupScreenClampOffset(IntRect(990, 0, 1090, 50), null))
        // A zero-width frame (990..990) counts as no frame.
        assertEquals(IntOffset.Zero, clamp(IntRect(990, 0, 990, 50), IntOffset.Zero, left))
    }

    /**
     * The right edge goes back from 1150 to 1000 and the bottom from 850 to 800, giving (−150,
     * −50).
     */
    @Test
    fun aFrameIsPushedIntoTheOnlyWorkArea() {
        // Parent content at (100, 100): the frame spans 1050..1150 x 750..850 on screen.
        assertEquals(IntOffset(-150, -50), clamp(IntRect(950, 650, 1050, 750), IntOffset(100, 100), left))
    }

    /**
     * The first frame's right edge moves from 2050 to 2000. The second overlaps left by 100 and
     * right by 150, so its left edge moves from 900 to 1000.
     */
    @Test
    fun theAreaOverlappingTheFrameMostIsChosen() {
        // 1950..2050 overlaps the right area only.
        assertEquals(IntOffset(-50, 0), clamp(IntRect(1950, 0, 2050, 50), IntOffset.Zero, left, right))
        // 900..1150 overlaps the right area more.
        assertEquals(IntOffset(100, 0), clamp(IntRect(900, 0, 1150, 50), IntOffset.Zero, left, right))
    }

    /**
     * Clamped into the right area, 2200 goes to 2000 and 950 to 800, giving (−200, −150).
     */
    @Test
    fun withoutOverlapTheAreaHoldingTheParentOriginIsChosen() {
        // The frame (2100..2200 x 900..950) is in neither area; the parent origin is in the right one.
        assertEquals(IntOffset(-200, -150), clamp(IntRect(1000, 900, 1100, 950), IntOffset(1100, 0), left, right))
    }

    @Test
    fun aFrameLargerThanTheAreaKeepsItsLeftAndTopEdgesIn() {
        // The frame is 1200 px wide in a 1000 px area. The left edge goes from −50 to 0 and the
        // top from −20 to 0, while the right edge stays out.
        assertEquals(IntOffset(50, 20), clamp(IntRect(-50, -20, 1150, 30), IntOffset.Zero, left))
    }
}
