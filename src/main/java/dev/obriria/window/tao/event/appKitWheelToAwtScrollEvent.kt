package dev.obriria.window.tao.event

import java.awt.event.InputEvent
import java.awt.event.MouseWheelEvent

/**
 * A wheel event as the AWT event that Compose's scroll handling reads: [dy] in wheel notches
 * (positive scrolls down), or px when [precise]; a larger [dx] makes it a horizontal (shift) event.
 */
internal fun wheelToAwtScrollEvent(dx: Float, dy: Float, precise: Boolean, modifiers: Int): MouseWheelEvent {
    // Ties go vertical.
    val horizontal = kotlin.math.abs(dx) > kotlin.math.abs(dy)
    // Precise px become notches, e.g. 80 px gives 2.
    val amount = (if (horizontal) dx else dy).toDouble().let { if (precise) it / PRECISE_PX_PER_NOTCH else it }
    val mods = awtModifiers(modifiers) or (if (horizontal) InputEvent.SHIFT_DOWN_MASK else 0)
    // Scroll amount 1 per unit. The int wheel rotation truncates, e.g. 0.5 gives 0, while the
    // precise rotation keeps the fraction.
    return MouseWheelEvent(
        awtEventSource, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), mods, 0, 0, 0, 0, 0, false,
        MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, amount.toInt(), amount,
    )
}

/** AppKit wheel deltas (positive scrolls up/left) as an AWT wheel event; [gesturePhase] is not needed here. */
internal fun appKitWheelToAwtScrollEvent(dx: Float, dy: Float, precise: Boolean, gesturePhase: Int): MouseWheelEvent =
    wheelToAwtScrollEvent(-dx, -dy, precise, 0)

/**
 * Precise px that count as one wheel notch.
 */
private const val PRECISE_PX_PER_NOTCH = 40.0
