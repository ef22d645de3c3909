package dev.obriria.window.tao.event

import androidx.compose.ui.input.pointer.PointerIcon
import dev.obriria.window.tao.TaoPointerIcon

/**
 * The toolkit's cursor code of a pointer icon: a [TaoPointerIcon]'s own code, 1 for text, 2 for
 * hand, 3 for crosshair, and 0 (the default arrow) for anything else.
 */
internal fun PointerIcon.toTaoCursorIconCode(): Int = when (this) {
    is TaoPointerIcon -> code
    // The standard icons are matched only after a TaoPointerIcon has given its own code.
    PointerIcon.Text -> 1
    PointerIcon.Hand -> 2
    PointerIcon.Crosshair -> 3
    else -> 0
}
