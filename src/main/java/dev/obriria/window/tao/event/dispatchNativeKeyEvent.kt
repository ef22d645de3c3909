package dev.obriria.window.tao.event

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.scene.ComposeScene
import java.awt.Canvas
import java.awt.event.InputEvent

/** Source component of the AWT events that Compose's desktop input events wrap. */
internal val awtEventSource = Canvas()

/**
 * Sends a native key event (type 1 press, 2 release; an AWT virtual key code and the typed code
 * point, 0 for none) to [scene]: [onPreviewKeyEvent] first, then the scene, then [onKeyEvent]. A
 * press with a code point is followed by its KEY_TYPED event, which text fields take as input.
 * Returns whether the event was consumed.
 */
internal fun dispatchNativeKeyEvent(
    scene: ComposeScene,
    type: Int,
    vkCode: Int,
    codePoint: Int,
    modifiers: Int,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
): Boolean {
    val awtModifiers = awtModifiers(modifiers)
    // A code point outside the BMP does not fit in one Char, so the press and release carry
    // CHAR_UNDEFINED and its units go out as the KEY_TYPED events below.
    val char = if (codePoint in 1..0xFFFF) codePoint.toChar() else java.awt.event.KeyEvent.CHAR_UNDEFINED
    // Every type other than 1 is sent as a release, and only a press is followed by KEY_TYPED
    // events.
    val id = if (type == 1) java.awt.event.KeyEvent.KEY_PRESSED else java.awt.event.KeyEvent.KEY_RELEASED
    val time = System.currentTimeMillis()
    // Press and release carry the standard location, as Compose's Key constants do.
    val awt = java.awt.event.KeyEvent(awtEventSource, id, time, awtModifiers, vkCode, char, java.awt.event.KeyEvent.KEY_LOCATION_STANDARD)
    var consumed = send(scene, awt, onPreviewKeyEvent, onKeyEvent)
    if (type == 1 && codePoint > 0) {
        // A code point outside the BMP is typed as its two UTF-16 units.
        for (unit in String(Character.toChars(codePoint))) {
            val typed = java.awt.event.KeyEvent(
                awtEventSource, java.awt.event.KeyEvent.KEY_TYPED, time, awtModifiers,
                java.awt.event.KeyEvent.VK_UNDEFINED, unit,
            )
            // The send comes before the `||` so every UTF-16 unit is sent even after an earlier
            // one was consumed.
            consumed = send(scene, typed, onPreviewKeyEvent, onKeyEvent) || consumed
        }
    }
    return consumed
}

private fun send(
    scene: ComposeScene,
    awt: java.awt.event.KeyEvent,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
): Boolean {
    val event = KeyEvent(
        key = Key(awt.keyCode, awt.keyLocation),
        type = when (awt.id) {
            java.awt.event.KeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
            java.awt.event.KeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
            else -> KeyEventType.Unknown
        },
        codePoint = if (awt.keyChar == java.awt.event.KeyEvent.CHAR_UNDEFINED) 0 else awt.keyChar.code,
        isCtrlPressed = awt.isControlDown,
        isMetaPressed = awt.isMetaDown,
        isAltPressed = awt.isAltDown,
        isShiftPressed = awt.isShiftDown,
        nativeEvent = awt,
    )
    // Short-circuits: when the preview consumes the event, neither the scene nor onKeyEvent sees
    // it, and onKeyEvent only gets what both before it left.
    return onPreviewKeyEvent?.invoke(event) == true || scene.sendKeyEvent(event) || onKeyEvent?.invoke(event) == true
}

/** GDK's Meta modifier bit, which the toolkit sets for Meta/Super (Command on macOS). */
internal const val GDK_META_MASK = 1 shl 28

/** GDK modifier bits (shift 1, control 4, alt 8, meta [GDK_META_MASK]) as AWT extended modifiers. */
internal fun awtModifiers(modifiers: Int): Int {
    // Other GDK bits are dropped; for example, 5 (shift and control) gives SHIFT_DOWN_MASK or
    // CTRL_DOWN_MASK.
    var m = 0
    if (modifiers and 1 != 0) m = m or InputEvent.SHIFT_DOWN_MASK
    if (modifiers and 4 != 0) m = m or InputEvent.CTRL_DOWN_MASK
    if (modifiers and 8 != 0) m = m or InputEvent.ALT_DOWN_MASK
    if (modifiers and GDK_META_MASK != 0) m = m or InputEvent.META_DOWN_MASK
    return m
}
