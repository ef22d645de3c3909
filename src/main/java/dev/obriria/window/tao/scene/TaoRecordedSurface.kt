/*
 * Bundles what replaying a recorded Skia picture needs: a native attachment handle, GPU context,
 * clear color and offset, plus replaceable present and liveness callbacks.
 */
package dev.obriria.window.tao.scene

import androidx.compose.ui.unit.IntOffset
import dev.obriria.window.tao.ffi.NativeMetalBridge
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.Picture

/**
 * By default, presenting forwards the handle and drawable pointer to
 * NativeMetalBridge.nativePresent, and isAlive always reports true.
 */
class TaoRecordedSurface(
    val attachmentHandle: Long,
    val directContext: DirectContext,
    val picture: Picture,
    val clearColor: Int,
    val present: (handle: Long, drawablePtr: Long) -> Unit = { handle, drawablePtr ->
        NativeMetalBridge.nativePresent(handle, drawablePtr)
    },
    val isAlive: () -> Boolean = { true },
    val pictureOffset: IntOffset = IntOffset.Zero,
)
