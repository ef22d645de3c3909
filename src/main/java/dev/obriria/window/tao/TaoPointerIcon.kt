package dev.obriria.window.tao

import androidx.compose.ui.input.pointer.PointerIcon

/** A pointer icon that is one of the toolkit's own cursors, by its code. */
internal class TaoPointerIcon(val code: Int) : PointerIcon
