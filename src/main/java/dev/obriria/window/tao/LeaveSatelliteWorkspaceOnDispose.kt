package dev.obriria.window.tao

import androidx.compose.runtime.DisposableEffectResult

/** Dispose result that makes [window] leave [workspace]. */
internal class LeaveSatelliteWorkspaceOnDispose(
    private val workspace: SatelliteWorkspace,
    private val window: TaoWindow,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so the window stays in the
     * workspace only while the effect is active.
     */
    override fun dispose() {
        // This undoes the join made when the effect started, so each join is matched by exactly
        // one leave.
        workspace.leave(window)
    }
}
