/*
 * Names where a tab drag starts; a strip carries its window and functions that read its outer px
 * bounds and move it.
 */
package dev.obriria.window.tao

import dev.obriria.window.ExperimentalNucleusApi

/** Where a tab drag comes from. */
@ExperimentalNucleusApi
public sealed interface TabDragOrigin {
    public class Strip(
        public val window: TaoWindow,
        internal val outerBoundsPx: () -> LongArray?,
        internal val move: (x: Int, y: Int) -> Unit,
    ) : TabDragOrigin {
        /**
         * Binds both functions to the window's own bounds and position methods.
         */
        public constructor(window: TaoWindow) : this(window, window::outerBoundsPx, window::setOuterPositionPx)
    }
}
