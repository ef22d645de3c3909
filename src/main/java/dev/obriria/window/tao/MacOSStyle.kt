package dev.obriria.window.tao

/** How a window's frame looks on macOS. */
enum class MacOSStyle {
    /**
     * Classic is the only value, so a when over this enum needs just one branch.
     */
    Classic,
}
