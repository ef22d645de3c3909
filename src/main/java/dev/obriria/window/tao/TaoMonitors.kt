package dev.obriria.window.tao

import dev.obriria.window.tao.ffi.NativeTaoBridge

/** The windowing system's monitors, as the v2 screens are built from them. */
internal object TaoMonitors {
    fun all(window: TaoWindow?): List<NativeTaoBridge.Monitor> = NativeTaoBridge.nativeMonitors()

    /** The monitor holding [window]'s centre; the primary one without a window or when none holds it. */
    fun forWindow(window: TaoWindow?): NativeTaoBridge.Monitor {
        val monitors = all(window)
        val bounds = window?.outerBoundsPx()
        val onWindow = bounds?.let {
            // The centre point, e.g. x 100 and width 800 give 500. Right and bottom edges are
            // exclusive, so two touching monitors never both hold it.
            val x = bounds[0] + bounds[2] / 2
            val y = bounds[1] + bounds[3] / 2
            monitors.firstOrNull { m -> x >= m.bounds[0] && y >= m.bounds[1] && x < m.bounds[0] + m.bounds[2] && y < m.bounds[1] + m.bounds[3] }
        }
        // Without a primary monitor the first listed one is used; first() throws when no monitor
        // is listed.
        return onWindow ?: monitors.firstOrNull { it.primary } ?: monitors.first()
    }

    /** The scale that dp positions map to px at: [window]'s own, else the primary monitor's. */
    fun referenceScale(window: TaoWindow?): Float =
        window?.scaleFactor ?: (forWindow(null).scaleMilli.coerceAtLeast(1) / 1000f)
}
