package dev.obriria.window.tao

import androidx.compose.ui.geometry.Offset

/**
 * Common workspace wiring for a [SatelliteDragSession].
 *
 * @property workspace The [SatelliteWorkspace] that granted this session's drag claim.
 */
internal abstract class SatelliteDragSessionBase(
  protected val workspace: SatelliteWorkspace,
) : SatelliteDragSession {

  /** The satellite being dragged. */
  abstract val entry: SatelliteEntry

  /** Where the press was. */
  protected abstract val initialPointerPx: Offset

  init {
    workspace.beginDrag(this)
  }

  /** True while this session still owns the workspace's live drag. */
  protected val isLive: Boolean
    get() = workspace.isLiveDrag(this)

  /** Follows the pointer to [pointerScreenPx]; returns what a release there does. */
  protected abstract fun step(pointerScreenPx: Offset): TransferDrop

  override fun update(pointerScreenPx: Offset) {
    if (isLive) step(pointerScreenPx)
  }

  override fun end(pointerScreenPx: Offset) {
    if (!isLive) return
    val drop = step(pointerScreenPx)
    cancel()
    // A release where the press was is a click, not a drop.
    if (drop is TransferDrop.Dock && pointerScreenPx != initialPointerPx) workspace.dock(entry, drop.target)
  }

  /**
   * Only releases the workspace claim; the session keeps no other state to undo.
   */
  final override fun cancel() {
    workspace.releaseDrag(this)
  }
}
