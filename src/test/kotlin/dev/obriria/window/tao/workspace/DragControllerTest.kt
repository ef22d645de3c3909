/*
 * Checks that DragController runs its clear callback once for each drag that ends: beginning a
 * second drag clears the first, a release naming a stale drag changes nothing, and releasing the
 * live drag clears it.
 */
package dev.obriria.window.tao.workspace

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DragControllerTest {
    @Test
    fun aNewDragReleasesTheOldAndAStaleReleaseLeavesTheLiveOne() {
        var cleared = 0
        val drags = DragController<String> { cleared++ }
        drags.begin("a")
        drags.begin("b")
        assertEquals(1, cleared)
        drags.release("a")
        assertTrue(drags.isLive("b"))
        assertEquals(1, cleared)
        drags.release("b")
        assertNull(drags.active)
        assertEquals(2, cleared)
    }
}
