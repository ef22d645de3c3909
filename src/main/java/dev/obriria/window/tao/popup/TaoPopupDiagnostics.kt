package dev.obriria.window.tao.popup

import java.util.concurrent.atomic.AtomicReference

// In-memory record of popup placement, for diagnostics and tests.
object TaoPopupDiagnostics {
    /**
     * Only the latest record is kept; each record call overwrites the previous one.
     */
    private val last = AtomicReference<PopupFrameRecord?>(null)

    val lastFrame: PopupFrameRecord?
        get() = last.get()

    // Number of frames recorded since the last reset.
    @Volatile var frameCount: Int = 0
        private set

    /**
     * Null means nothing has been reported since start or the last reset.
     */
    @Volatile var lastCompositorPlaced: Boolean? = null

    /**
     * record never touches this; only reset zeroes it.
     */
    @Volatile var compositorAnchorCount: Int = 0

    fun record(record: PopupFrameRecord) {
        last.set(record)
        frameCount++
    }

    // Clears all recorded state.
    fun reset() {
        last.set(null)
        frameCount = 0
        lastCompositorPlaced = null
        compositorAnchorCount = 0
    }
}
