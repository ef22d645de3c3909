package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.DpOffset
import dev.obriria.window.ExperimentalNucleusApi
import kotlin.time.Duration

/**
 * Opt-in hover preview for a group tab: hovering a tab for [delay] reveals a preview card
 * whose content comes from [content].
 */
@ExperimentalNucleusApi
@Immutable
public class TabHoverPreview(
    /** Hover dwell before the preview appears. */
    public val delay: Duration = HoverPreviewDelay,
    /** Offset of the preview card. */
    public val offset: DpOffset = HoverPreviewOffset,
    /** Render the preview in a native layer window. */
    public val nativeLayer: Boolean = true,
    /** Content of one preview card. */
    public val content: @Composable TabHoverPreviewScope.() -> Unit = ComposableSingletonsTabHoverPreview.DefaultContent,
) {
    // Default is shared; since the class is immutable, one instance serves every tab that opts in
    // with defaults.
    public companion object {
        /** A preview with all default settings. */
        public val Default: TabHoverPreview = TabHoverPreview()
    }
}
