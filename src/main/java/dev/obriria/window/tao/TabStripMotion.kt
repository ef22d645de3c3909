package dev.obriria.window.tao

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The offsets of a strip's tabs from their slots, in px: a carried tab follows the pointer and a
// released one settles back into its slot.
internal class TabStripMotion(private val scope: CoroutineScope) {
    private val offsets = mutableStateMapOf<String, Animatable<Float, AnimationVector1D>>()

    fun offsetOf(id: String): Float = offsets[id]?.value ?: 0f

    /** Whether tab [id] is off its slot, carried or settling. */
    fun isMoving(id: String): Boolean = id in offsets

    fun carry(id: String, px: Float) {
        // The first carry starts at [px], so the tab does not jump from 0.
        val offset = offsets.getOrPut(id) { Animatable(px) }
        scope.launch { offset.snapTo(px) }
    }

    /** Settles tab [id] from [fromPx] off its slot into it, starting at [velocity] px per second. */
    fun settle(id: String, fromPx: Float, velocity: Float) {
        // A settle without a carry still starts from [fromPx].
        val offset = offsets.getOrPut(id) { Animatable(fromPx) }
        scope.launch {
            offset.snapTo(fromPx)
            offset.animateTo(0f, initialVelocity = velocity)
            // After settling, the tab is no longer moving and drops back to zIndex 0. A carry that
            // begins first cancels the animation, so the entry stays.
            offsets.remove(id)
        }
    }
}
