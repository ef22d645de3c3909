/*
 * Wheel events enter through onScroll inside the target's guard. Notched events go straight to the
 * scene as Scroll pointer events. Precise events gather a summed delta, the last position and the
 * last event until a job on the main dispatcher calls finishPan after one slice. Both finishPan
 * and cancel clear the job and the gathered values, so the next precise event opens a new slice.
 */
package dev.obriria.window.tao.scene

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.scene.ComposeScene
import dev.obriria.window.tao.dispatch.TaoMainDispatcher
import java.awt.event.InputEvent
import java.awt.event.MouseWheelEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Routes wheel events into a scene. Notched wheel steps go at once; precise (trackpad) deltas are
 * gathered and sent as one scroll per short pan slice, which [finishPan] sends at once and
 * [cancel] drops.
 */
internal class TaoSceneScrollRouter(val target: Target) {
    interface Target {
        val scene: ComposeScene
        val scale: Float
        fun guard(block: () -> Unit)
    }

    private val scope = CoroutineScope(TaoMainDispatcher)
    private var pan: Job? = null
    private var panPosition = Offset.Zero
    private var panDelta = Offset.Zero
    private var panEvent: MouseWheelEvent? = null

    fun onScroll(x: Float, y: Float, event: MouseWheelEvent) = target.guard {
        val delta = delta(event)
        // A notched step has a precise rotation equal to its whole rotation, for example 1.0 and
        // 1, and is sent at once. A fractional trackpad amount such as 0.25 matches no whole
        // rotation, so it is gathered instead.
        if (event.preciseWheelRotation == event.wheelRotation.toDouble()) {
            send(Offset(x, y), delta, event)
        } else {
            // Only the latest position and event are kept, while deltas add up: 0.25 then 0.5
            // becomes one scroll of 0.75.
            panPosition = Offset(x, y)
            panDelta += delta
            panEvent = event
            // Only the first event of a slice starts the timer, and later events ride on that
            // timer.
            if (pan == null) pan = scope.launch { scheduleOnMainJob(PAN_SLICE_MILLIS) { finishPan() } }
        }
    }

    /** Sends what a pan has gathered and ends it. */
    fun finishPan() {
        pan?.cancel()
        pan = null
        // When nothing has been gathered, the job is still cleared but no scroll is sent.
        val event = panEvent ?: return
        val delta = panDelta
        panEvent = null
        panDelta = Offset.Zero
        send(panPosition, delta, event)
    }

    /** Drops what a pan has gathered. */
    fun cancel() {
        pan?.cancel()
        pan = null
        panEvent = null
        panDelta = Offset.Zero
    }

    private fun delta(event: MouseWheelEvent): Offset {
        val amount = event.preciseWheelRotation.toFloat()
        // With Shift held, the wheel amount scrolls horizontally instead of vertically.
        return if (event.modifiersEx and InputEvent.SHIFT_DOWN_MASK != 0) Offset(amount, 0f) else Offset(0f, amount)
    }

    private fun send(position: Offset, delta: Offset, event: MouseWheelEvent) {
        target.scene.sendPointerEvent(
            eventType = PointerEventType.Scroll,
            position = position,
            scrollDelta = delta,
            type = PointerType.Mouse,
            keyboardModifiers = PointerKeyboardModifiers(
                isCtrlPressed = event.isControlDown,
                isShiftPressed = event.isShiftDown,
                isAltPressed = event.isAltDown,
                isMetaPressed = event.isMetaDown,
            ),
            nativeEvent = event,
        )
    }

    private companion object {
        const val PAN_SLICE_MILLIS = 8L
    }
}
