package dev.obriria.window.tao.scene

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import org.jetbrains.skia.DirectContext

/**
 * The Metal device and Skia context that a window (or popup layer) draws with on macOS, for content
 * that makes its own GPU textures; [directContext] may only be used inside [runOnRenderThread].
 */
interface TaoMetalTextureHost {
    /**
     * Native pointer to the Metal device of this surface.
     */
    val metalDevicePtr: Long
    val directContext: DirectContext

    /**
     * Where directContext may be used; returns [block]'s result.
     */
    fun <T> runOnRenderThread(block: () -> T): T
}

/** The [TaoMetalTextureHost] of the surface that the content draws into; null off Metal. */
val LocalTaoMetalTextureHost: ProvidableCompositionLocal<TaoMetalTextureHost?> = staticCompositionLocalOf { null }
