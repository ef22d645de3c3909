package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import dev.obriria.window.ExperimentalNucleusApi
import dev.obriria.window.tao.workspace.RelocatableSlot

/**
 * One tab of a [TabWindowGroup]: its identity ([id]), its host group ([group]), and live
 * per-tab state.
 */
@ExperimentalNucleusApi
public class TabEntry internal constructor(public val id: String, title: String) {
    /**
     * Backed by Compose state, so tab strips reading the title recompose when it is renamed.
     */
    public var title: String by mutableStateOf(title)
        internal set

    /**
     * Null while the tab belongs to no group; isSelected is then false.
     */
    public var group: TabWindowGroup? by mutableStateOf(null)
        internal set

    /** True while this is its group's active (selected) tab. */
    public val isSelected: Boolean
        get() = group?.selectedId == id

    /**
     * The last captured preview of this tab as an [ImageBitmap]; `null` until the first capture.
     */
    public var thumbnail: ImageBitmap? by mutableStateOf(null)
        internal set

    /** Bumped by [requestThumbnail]; the thumbnail is re-captured when it changes. */
    internal var thumbnailRequest: Int by mutableStateOf(0)
        /**
         * Only requestThumbnail changes this, so every change is a request to capture.
         */
        private set

    /**
     * Asks this tab to (re)capture its preview thumbnail.
     */
    internal fun requestThumbnail() {
        // Any new value counts, so repeated requests still differ from the last one seen.
        thumbnailRequest++
    }

    /** Whether this tab is still entering; starts out true. */
    internal var isEntering: Boolean = true

    /**
     * Kept on the entry rather than the group, so the tab's state can follow it when it moves to
     * another group.
     */
    internal val stateSlot: RelocatableSlot = RelocatableSlot()

    internal var content: (@Composable TabScope.() -> Unit)? by mutableStateOf(null)
}
