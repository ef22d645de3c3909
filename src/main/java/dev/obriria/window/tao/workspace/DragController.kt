package dev.obriria.window.tao.workspace

/**
 * Owns the single live drag session: starting a new drag releases the live one, and releasing a
 * drag clears the feedback.
 */
internal class DragController<S>(private val clearFeedback: () -> Unit) {
    var active: S? = null
        private set

    fun begin(session: S) {
        // Only one session may be live; the previous one is released, which also clears feedback.
        active?.let(::release)
        active = session
    }

    fun isLive(session: S): Boolean = active === session

    /** Clears this drag's feedback and forgets it. A no-op for a stale drag that was superseded. */
    fun release(session: S?) {
        // A null session force-clears whatever is live; a superseded session leaves the newer drag
        // untouched.
        if (session == null || active === session) {
            active = null
            clearFeedback()
        }
    }
}
