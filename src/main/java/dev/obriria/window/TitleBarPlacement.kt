package dev.obriria.window

/** Where the title bar sits relative to the window's content. */
sealed interface TitleBarPlacement {
    /** Above the content, which starts below it. */
    data object Docked : TitleBarPlacement

    /**
     * Over the content, which is padded down by the bar's height. With [autoHideInFullscreen] the
     * bar hides while the window is fullscreen; with [passThroughToContent] the content under the
     * bar also receives its pointer input.
     */
    data class Overlay(
        val autoHideInFullscreen: Boolean = false,
        val passThroughToContent: Boolean = false,
    ) : TitleBarPlacement
}
