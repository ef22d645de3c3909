package dev.obriria.window.tao.scene

import org.jetbrains.skia.DirectContext

/** The GL context that a Linux window draws with, for content that makes its own GPU textures. */
interface TaoGlTextureHost {
    /**
     * A GL context is only usable while it is current, so use it from inside withContextCurrent.
     */
    val directContext: DirectContext

    /** Runs [block] with the context current; null where it cannot be made current. */
    fun <T> withContextCurrent(block: () -> T): T?
}
