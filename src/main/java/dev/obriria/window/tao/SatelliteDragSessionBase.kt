package dev.obriria.window.tao

/**
 * Common workspace wiring for a [SatelliteDragSession].
 *
 * @property workspace The [SatelliteWorkspace] that granted this session's drag claim.
 */
internal abstract class SatelliteDragSessionBase(
  protected val workspace: SatelliteWorkspace,
) : SatelliteDragSession {

  /** True while this session still owns the workspace's live drag. */
  protected val isLive: Boolean
    get() = workspace.isLiveDrag(this)

  /**
   * Only releases the workspace claim; the session keeps no other state to undo.
   */
  final override fun cancel() {
    workspace.releaseDrag(this)
  }
}
