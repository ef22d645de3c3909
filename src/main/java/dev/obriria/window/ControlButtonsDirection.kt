package dev.obriria.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/** Which way the window-control buttons are laid out. */
enum class ControlButtonsDirection {
    /** Follows the layout direction. */
    Auto,
    Ltr,
    Rtl;

    /**
     * Auto reads the composition's layout direction, so it must be resolved inside composition.
     */
    @Composable
    fun resolve(): LayoutDirection = when (this) {
        Auto -> LocalLayoutDirection.current
        Ltr -> LayoutDirection.Ltr
        Rtl -> LayoutDirection.Rtl
    }
}
