package dev.obriria.window.tao

/**
 * The host defaults to returning null, so isCompositorPlaced is false unless a host window is
 * supplied.
 */
internal class SatelliteScopeImpl(
    override val workspace: SatelliteWorkspace,
    override val satellite: SatelliteEntry,
    override val isDocked: Boolean,
    private val host: () -> TaoWindow? = { null },
) : SatelliteScope {
    override val isCompositorPlaced: Boolean
        // Compositor-placed only when the window is actually up AND it
        // reports that it can't be placed on screen. While `host()` is
        // still null we report `false`.
        get() = host()?.let { !it.canPlaceOnScreen } ?: false
}
