package dev.obriria.window.tao

// Tracks the smoothed speed, in px per second, of a travel distance sampled over
// successive moves. Each sample's travel is differenced against the previous
// one; the first sample, or one after too long a gap, resets the speed to zero.
internal class CarryVelocity {

    private var smoothed = 0f

    private var lastNanos = 0L

    private var lastTravel = Float.NaN

    fun sample(travelPx: Float) {
        val now = System.nanoTime()
        val dt = now - lastNanos
        val prevTravel = lastTravel
        lastNanos = now
        lastTravel = travelPx
        // A zero or negative dt would divide badly, so it resets just like a stale gap.
        if (prevTravel.isNaN() || dt !in 1..MAX_GAP_NANOS) {
            smoothed = 0f
            return
        }
        // Time is in nanoseconds, so divide by 1e9 for px per second. Example: 12 px of travel
        // over 8 ms gives 1500 px/s.
        val instantSpeed = (travelPx - prevTravel) / (dt / NANOS_PER_SECOND)
        // This is an exponential moving average that gives the new sample 40% weight. From 1000, a
        // 2000 sample moves it to 1400.
        smoothed = smoothed * (1f - SMOOTHING) + instantSpeed * SMOOTHING
    }

    /**
     * The result is clamped to ±6000 px/s. The stored value is left unclamped.
     */
    fun perSecond(): Float = smoothed.coerceIn(-MAX_SPEED, MAX_SPEED)

    private companion object {
        private const val NANOS_PER_SECOND = 1_000_000_000f

        // A sample that follows a longer gap than this is treated as stale and
        // resets the speed instead of being differenced against the old travel.
        private const val MAX_GAP_NANOS = 100_000_000L

        private const val SMOOTHING = 0.4f

        private const val MAX_SPEED = 6_000f
    }
}
