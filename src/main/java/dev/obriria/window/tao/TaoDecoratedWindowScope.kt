package dev.obriria.window.tao

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import dev.obriria.window.DecoratedWindowScope
import dev.obriria.window.DecoratedWindowState

/** A decorated window's content scope: its native [window], and a column over the whole window. */
interface TaoDecoratedWindowScope : DecoratedWindowScope, ColumnScope {
    /**
     * The native window that hosts this content.
     */
    val window: TaoWindow
    override val state: DecoratedWindowState
}

/** A decorated dialog's content scope. */
interface TaoDecoratedDialogScope : TaoDecoratedWindowScope

/** The window whose content is being composed; null outside any window. */
val LocalTaoWindow: ProvidableCompositionLocal<TaoWindow?> = staticCompositionLocalOf { null }
