/*
 * Places native child windows inside the Windows host's window and forwards input to them. Attach
 * and detach pair the native calls with the host's blending retain and release, and with a count
 * of attached views that never drops below zero. setFrame moves the child and records its
 * rectangle for blending under the region token. Pointer and scroll forwards set the host's
 * in-flight flag around the native call, so the host drops whatever the child sends back
 * meanwhile.
 */
package dev.obriria.window.tao.scene

import androidx.compose.ui.input.pointer.PointerButton

import dev.obriria.window.tao.TaoNativeViewHost
import dev.obriria.window.tao.dispatch.TaoMainDispatcher
import dev.obriria.window.tao.ffi.NativeTaoWindowsNativeViewBridge

import kotlin.coroutines.EmptyCoroutineContext

class TaoComposeSceneHostWindowsNativeViewHost(
    private val parentHandle: Long,
    private val host: TaoComposeSceneHostWindows,
) : TaoNativeViewHost {
    override fun attach(childHandle: Long, regionToken: Any) {
        NativeTaoWindowsNativeViewBridge.nativeAttach(parentHandle, childHandle)
        host.nativeViewBlending.retain()
        host.attachedNativeViewCount++
    }

    override fun detach(childHandle: Long, regionToken: Any) {
        host.nativeViewBlending.removeRect(regionToken)
        NativeTaoWindowsNativeViewBridge.nativeDetach(childHandle)
        host.nativeViewBlending.release()
        host.attachedNativeViewCount = (host.attachedNativeViewCount - 1).coerceAtLeast(0)
    }

    override fun setFrame(handle: Long, xPx: Int, yPx: Int, widthPx: Int, heightPx: Int, regionToken: Any) {
        NativeTaoWindowsNativeViewBridge.nativeSetFrame(parentHandle, handle, xPx, yPx, widthPx, heightPx)
        host.nativeViewBlending.setRect(regionToken, xPx, yPx, widthPx, heightPx)
    }

    override fun setCornerRadius(handle: Long, radiusPx: Float) {
        NativeTaoWindowsNativeViewBridge.nativeSetCornerRadius(parentHandle, handle, radiusPx)
    }

    override fun dispatchPointerToNative(
        handle: Long,
        type: Int,
        xPx: Float,
        yPx: Float,
        button: Int,
        pressed: Boolean,
    ) {
        // With no parent window nothing is forwarded, and no press is recorded.
        if (parentHandle == 0L) return
        // 1 is a press.
        if (type == 1) {
            // Track the pressed button as forwarded and clear Compose focus.
            host.forwardedNativeButtons.add(
                when (button) {
                    // Any code other than 2 or 3 is recorded as primary. The host later releases
                    // these buttons in the scene if an event arrives that no native view takes.
                    2 -> PointerButton.Secondary
                    3 -> PointerButton.Tertiary
                    else -> PointerButton.Primary
                }
            )
            // Runs later on the main dispatcher; force makes focus clear even where a focused node
            // would keep it.
            TaoMainDispatcher.dispatch(EmptyCoroutineContext) {
                host.capturedFocusManager?.clearFocus(force = true)
            }
        }
        host.nativePointerRedispatchInFlight = true
        try {
            NativeTaoWindowsNativeViewBridge.nativeDispatchPointer(parentHandle, handle, type, xPx, yPx, button, pressed)
        } finally {
            // The flag is cleared and the redraw latch reset even if the native call throws.
            host.nativePointerRedispatchInFlight = false
            host.window.resetRedrawLatch()
        }
    }

    /**
     * Marks that the event being handled reached a native view; the host then records that event
     * as a possible echo.
     */
    override fun noteNativePointerDispatch() {
        host.nativePointerDispatchedThisEvent = true
    }

    override fun dispatchScrollToNative(handle: Long, xPx: Float, yPx: Float, dx: Float, dy: Float) {
        if (parentHandle == 0L) return
        host.nativePointerRedispatchInFlight = true
        try {
            NativeTaoWindowsNativeViewBridge.nativeDispatchScroll(parentHandle, handle, xPx, yPx, dx, dy)
        } finally {
            host.nativePointerRedispatchInFlight = false
            host.window.resetRedrawLatch()
        }
    }
}
