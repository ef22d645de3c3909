/*
 * Checks how window geometry and screen providers are evaluated against one fixed screen and a 600
 * x 400 window: positions relative to a parent window, sizes and bounds kept within the screen's
 * available area, and screen lookup by id. Each test builds its own provider scope from these
 * fixtures, and no test changes them.
 */
package dev.obriria.window.tao.v2

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpInsets
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame

class WindowProvidersTest {
    /**
     * The second rect, 100..1100 by 50..850, is the area that
     * sizeProvidersAndTheirCompletionInBounds clamps the bounds to.
     */
    private val screen = Screen("A", true, DpRect(0.dp, 0.dp, 1200.dp, 900.dp), DpRect(100.dp, 50.dp, 1100.dp, 850.dp))
    private val noInsets = DpInsets(0.dp, 0.dp, 0.dp, 0.dp)

    // The window is at (10, 20), 600 x 400.
    private fun scope(parent: DpRect? = null) = WindowGeometryProviderScope(
        WindowMetrics(DpRect(10.dp, 20.dp, 610.dp, 420.dp), screen, noInsets),
        parent?.let { WindowMetrics(it, screen, noInsets) },
    )

    @Test
    fun positionProvidersAlignToTheScreenAndTheParent() {
        val size = DpSize(400.dp, 200.dp)
        val parent = scope(DpRect(100.dp, 100.dp, 900.dp, 700.dp))
        // BottomCenter to BottomCenter puts the window below the middle of the parent's bottom edge.
        val below = WindowPositionProvider.AlignedToParentWindow(Alignment.BottomCenter, Alignment.BottomCenter, DpOffset(0.dp, 5.dp))
        // The parent's bottom center is (500, 700). The 200-wide window, centered on x 500, starts
        // at 400, and its top sits at 700 plus the offset's 5, which gives 705.
        assertEquals(DpOffset(400.dp, 705.dp), parent.evaluatePosition(below, DpSize(200.dp, 100.dp)))
        // scope() passes no parent, so there are no parent metrics to center in.
        assertFailsWith<IllegalStateException> { scope().evaluatePosition(WindowPositionProvider.CenteredInParentWindow, size) }
        assertFailsWith<IllegalArgumentException> { WindowPositionProvider.Absolute(DpOffset.Unspecified) }
    }

    @Test
    fun sizeProvidersAndTheirCompletionInBounds() {
        val scope = scope()
        assertEquals(DpSize(600.dp, 400.dp), scope.evaluateSize(WindowSizeProvider.Current))
        // In bounds, the open width keeps the current one and the size never exceeds the available area.
        val preferred = WindowBoundsProvider(WindowSizeProvider.PreferredWidth(250.dp), WindowPositionProvider.Current)
        // The expected rect is 600 x 250 at the window's own origin (10, 20), so its bottom is 20
        // + 250 = 270.
        assertEquals(DpRect(10.dp, 20.dp, 610.dp, 270.dp), scope.evaluateBounds(preferred))
        val huge = WindowBoundsProvider(WindowSizeProvider.Fixed(2000.dp, 300.dp), WindowPositionProvider.CenteredOnScreen)
        // The 2000 width clamps to the 1000-wide available area starting at x 100. The 300 height,
        // centered on y 450 (the middle of both the screen and the area), spans 300..600.
        assertEquals(DpRect(100.dp, 300.dp, 1100.dp, 600.dp), scope.evaluateBounds(huge))
    }

    @Test
    fun screenByIdFallsBackToTheDefaultScreen() {
        val other = Screen("B", false, DpRect(1200.dp, 0.dp, 2000.dp, 600.dp), DpRect(1200.dp, 0.dp, 2000.dp, 600.dp))
        val scope = WindowScreenProviderScope(listOf(screen, other), screen)
        assertSame(other, scope.evaluateScreen(WindowScreenProvider.ById("B")))
        assertSame(screen, scope.evaluateScreen(WindowScreenProvider.ById("missing")))
    }
}
