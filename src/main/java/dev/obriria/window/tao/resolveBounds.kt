package dev.obriria.window.tao

import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.width
import androidx.compose.ui.window.WindowPosition

import dev.obriria.window.tao.v2.DEFAULT_WINDOW_SIZE
import dev.obriria.window.tao.v2.Screen
import dev.obriria.window.tao.v2.WindowBoundsProvider
import dev.obriria.window.tao.v2.WindowScreenProvider
import dev.obriria.window.tao.v2.evaluateBounds
import dev.obriria.window.tao.v2.evaluateScreen
import dev.obriria.window.tao.v2.geometryScope
import dev.obriria.window.tao.v2.screenScope

/** Bounds resolved from a provider, in the v1 state's terms. */
internal class ResolvedBounds(val size: DpSize, val position: WindowPosition)

/** Resolves [provider] against [window], or against [state] while there is no native window. */
internal fun resolveBounds(
    provider: WindowBoundsProvider,
    state: androidx.compose.ui.window.WindowState,
    window: TaoWindow?,
): ResolvedBounds = resolve(provider, state.size, state.position, window, null)

/** Resolves [provider] against the dialog's [window] and its [parent]. */
internal fun resolveDialogBounds(
    provider: WindowBoundsProvider,
    state: androidx.compose.ui.window.DialogState,
    window: TaoWindow?,
    parent: TaoWindow?,
): ResolvedBounds = resolve(provider, state.size, state.position, window, parent)

private fun resolve(
    provider: WindowBoundsProvider,
    size: DpSize,
    position: WindowPosition,
    window: TaoWindow?,
    parent: TaoWindow?,
): ResolvedBounds {
    /**
     * With no native window, the provider sees the fallback bounds built from the state.
     */
    val rect = geometryScope(window, fallbackBounds(size, position), parent).evaluateBounds(provider)
    // A side the provider leaves open keeps what the state has.
    return ResolvedBounds(
        DpSize(if (rect.width.isSpecified) rect.width else size.width, if (rect.height.isSpecified) rect.height else size.height),
        if (rect.left.isSpecified && rect.top.isSpecified) WindowPosition.Absolute(rect.left, rect.top) else position,
    )
}

// Before the window exists: its state's bounds, with the default size and the screen origin for
// what is not known yet.
private fun fallbackBounds(size: DpSize, position: WindowPosition): DpRect {
    // Only an absolute position has an offset; PlatformDefault and Aligned start at the screen
    // origin.
    val absolute = position as? WindowPosition.Absolute
    return DpRect(
        absolute?.toDpOffset() ?: androidx.compose.ui.unit.DpOffset.Zero,
        if (size.width.isSpecified && size.height.isSpecified) size else DEFAULT_WINDOW_SIZE,
    )
}

internal fun resolveScreen(provider: WindowScreenProvider, window: TaoWindow?): Screen =
    screenScope(window).evaluateScreen(provider)

/**
 * Where the window at [position] with [size] goes to be on [screen]: where it is when its centre is
 * already there, else centred in the screen's available area.
 */
internal fun positionOnScreenDp(screen: Screen, position: WindowPosition, size: DpSize, window: TaoWindow?): WindowPosition {
    // Metrics of the live window, or of the fallback bounds while none exists.
    val metrics = geometryScope(window, fallbackBounds(size, position), null).windowMetrics
    // On the same screen the position is returned as it is, even when it is PlatformDefault.
    if (metrics.screen.id == screen.id) return position
    val area = screen.availableBounds
    // For example, an available area at (0, 0) of 1920 x 1080 and a window of 800 x 600 gives
    // (560, 240); a window larger than the area starts above or left of it.
    return WindowPosition.Absolute(
        area.left + (area.width - metrics.bounds.width) / 2,
        area.top + (area.height - metrics.bounds.height) / 2,
    )
}

/** The id of the screen holding the centre of a window at [position] with [size]; null while unknown. */
internal fun screenIdAt(position: WindowPosition, size: DpSize, window: TaoWindow?): String? {
    // A non-absolute position has no centre until the windowing system places the window.
    if (position !is WindowPosition.Absolute) return null
    val x = position.x + size.width / 2
    val y = position.y + size.height / 2
    // Half-open bounds, so a centre on the edge two screens share belongs to the right or lower
    // one; a centre on no screen gives null.
    return screenScope(window).screens.firstOrNull {
        x >= it.bounds.left && x < it.bounds.right && y >= it.bounds.top && y < it.bounds.bottom
    }?.id
}
