/*
 * Scope given to satellite content, whose default dock, undock and close forward to the workspace,
 * keyed by the satellite's id.
 */
package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/** Per-satellite API available to a satellite's content. */
@ExperimentalNucleusApi
interface SatelliteScope {
    val workspace: SatelliteWorkspace
    val satellite: SatelliteEntry
    val isDocked: Boolean
    val isCompositorPlaced: Boolean

    /**
     * With no argument, docks on the entry's preferredDockSide.
     */
    fun dock(side: DockSide = satellite.preferredDockSide) {
        workspace.dock(satellite.id, side)
    }

    fun undock() {
        workspace.undock(satellite.id)
    }

    fun close() {
        workspace.close(satellite.id)
    }
}
