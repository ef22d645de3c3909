package dev.obriria.window

/** Receiver of a decorated window's content. */
interface DecoratedWindowScope {
    /**
     * The tao window scope builds a fresh value on every read.
     */
    val state: DecoratedWindowState
}
