package dev.obriria.window.tao.scene

import dev.obriria.window.tao.ffi.NativeMetalBridge

/**
 * Blocks on this display's vsync via [NativeMetalBridge.nativeVSyncWait].
 */
internal fun waitForVSync(handle: Long) {
    // Blocks the calling thread until the native call returns.
    NativeMetalBridge.nativeVSyncWait(handle)
}
