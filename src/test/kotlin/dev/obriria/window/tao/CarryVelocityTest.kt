/*
 * Checks CarryVelocity's speed per second: a first sample gives 0, large jumps 5 ms apart clamp to
 * plus or minus 6,000, and a 150 ms gap resets it to 0.
 */
package dev.obriria.window.tao

import kotlin.test.Test
import kotlin.test.assertEquals

class CarryVelocityTest {
    @Test
    fun theFirstSampleAndAStaleGapResetAndTheSpeedIsClamped() {
        val velocity = CarryVelocity()
        velocity.sample(500f)
        assertEquals(0f, velocity.perSecond())
        Thread.sleep(5)
        velocity.sample(100_000f)
        assertEquals(6_000f, velocity.perSecond())
        Thread.sleep(5)
        velocity.sample(-10_000_000f)
        assertEquals(-6_000f, velocity.perSecond())
        Thread.sleep(150)
        velocity.sample(0f)
        assertEquals(0f, velocity.perSecond())
    }
}
