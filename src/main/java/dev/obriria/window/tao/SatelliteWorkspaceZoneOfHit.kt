package dev.obriria.window.tao

import dev.obriria.window.tao.workspace.HostGeometry

/**
 * Hit-test predicate of the workspace's zone lookup: a host geometry only counts
 * while it is not minimized.
 */
internal val SatelliteWorkspaceZoneOfHit: (HostGeometry) -> Boolean = { geometry ->
    !geometry.minimized()
}
