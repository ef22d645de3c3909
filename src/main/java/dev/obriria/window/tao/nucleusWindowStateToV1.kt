package dev.obriria.window.tao

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.WindowPosition

import dev.obriria.window.tao.v2.DialogState
import dev.obriria.window.tao.v2.WindowState

/** The v1 window state that backs the v2 [state], starting from its values. */
internal fun nucleusWindowStateToV1(state: WindowState) = androidx.compose.ui.window.WindowState(
    placement = state.placement,
    isMinimized = state.isMinimized,
    position = state.position.toWindowPosition(),
    size = state.size,
)

/** The v1 dialog state that backs the v2 [state], starting from its values. */
internal fun nucleusDialogStateToV1(state: DialogState) =
    androidx.compose.ui.window.DialogState(position = state.position.toWindowPosition(), size = state.size)

/**
 * An unspecified offset leaves placement to the platform; toDpOffset maps it back to unspecified.
 */
internal fun DpOffset.toWindowPosition(): WindowPosition =
    if (isSpecified) WindowPosition.Absolute(x, y) else WindowPosition.PlatformDefault

/**
 * PlatformDefault and Aligned positions have no offset until the window is placed, so they come
 * back unspecified.
 */
internal fun WindowPosition.toDpOffset(): DpOffset =
    if (this is WindowPosition.Absolute) DpOffset(x, y) else DpOffset.Unspecified
