package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/** A side of a host window's dock layout. */
@ExperimentalNucleusApi
public enum class DockSide {
    /**
     * Left and Right bands are vertical; Top and Bottom bands span the width.
     */
    Left, Right, Top, Bottom;

    /** True for the sides whose band runs top to bottom. */
    internal val isVertical: Boolean get() = this == Left || this == Right
}
