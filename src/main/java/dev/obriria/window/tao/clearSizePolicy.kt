package dev.obriria.window.tao

/** Drops the window's native minimum and maximum size. */
internal fun clearSizePolicy(window: TaoWindow) {
    // Null on both sides passes 0 px to native, which clears each limit.
    window.setMinimumSize(null, null)
    window.setMaximumSize(null, null)
}
