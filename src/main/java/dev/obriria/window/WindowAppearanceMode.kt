package dev.obriria.window

/** Whether a window's chrome is light or dark. */
enum class WindowAppearanceMode {
    /** Dark on a dark clear colour, light otherwise. */
    Auto,
    /**
     * Light and Dark apply whatever the clear colour is.
     */
    Light,
    Dark,
}
