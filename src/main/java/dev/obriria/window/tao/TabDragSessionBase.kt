package dev.obriria.window.tao

/**
 * Shared liveness plumbing for the cross-strip drag sessions: a session is live
 * exactly while the [workspace] holds it as its current drag, and [cancel]
 * releases it through the workspace.
 */
internal abstract class TabDragSessionBase(
    protected val workspace: TabWorkspace,
) : TabDragSession {
    /**
     * Read fresh on each access, so a session stops being live as soon as the workspace drops it,
     * without any local flag.
     */
    protected val isLive: Boolean get() = workspace.isLiveDrag(this)

    /**
     * Final so every session releases itself the same way, through the workspace that decides
     * liveness.
     */
    final override fun cancel() {
        workspace.releaseDrag(this)
    }
}
