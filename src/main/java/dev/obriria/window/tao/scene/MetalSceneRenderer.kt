package dev.obriria.window.tao.scene

import androidx.compose.ui.unit.IntOffset
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.render.MetalFrame
import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.Picture
import org.jetbrains.skia.PictureRecorder
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.SurfaceColorFormat
import org.jetbrains.skia.SurfaceOrigin

/**
 * Records [bundle] into a [Picture] sized to [widthPx] x [heightPx].
 *
 * The Picture holds the frame's draw commands so it can be replayed later,
 * for example with [replayPictureToFrame].
 */
fun recordSceneToPicture(
    bundle: TaoSceneBundle,
    widthPx: Int,
    heightPx: Int,
    nanoTime: Long = System.nanoTime(),
    cullRect: Rect = Rect.makeWH(widthPx.toFloat(), heightPx.toFloat()),
): Picture =
    PictureRecorder().use { recorder ->
        val canvas = recorder.beginRecording(cullRect)
        // Drawing happens inside the recorder, so the bundle only emits commands here and nothing
        // reaches a GPU surface.
        bundle.render(canvas, nanoTime)
        recorder.finishRecordingAsPicture()
    }

/**
 * Replays [picture] onto the receiver at [pictureOffset].
 */
fun Canvas.replayPicture(
    picture: Picture,
    pictureOffset: IntOffset,
) {
    // The translation stays on the canvas after this call, so callers that draw more afterwards
    // see the shifted origin.
    translate(pictureOffset.x.toFloat(), pictureOffset.y.toFloat())
    drawPicture(picture)
}

/**
 * Replays a captured [Picture] to a Metal drawable for [attachmentHandle].
 *
 * Asks the bridge for the next frame, wraps its texture in a Skia
 * [BackendRenderTarget] + [Surface], clears to [clearColor], draws the
 * picture into the surface canvas, flushes + submits, and finally calls
 * [present] (by default `nativePresent`) with the frame's drawable.
 *
 * Once a frame was begun, [present] runs on every path, including the
 * `surface == null` early-out and failures. Returns `true` only when the
 * picture was drawn and presented.
 */
fun replayPictureToFrame(
    attachmentHandle: Long,
    directContext: DirectContext,
    picture: Picture,
    clearColor: Int,
    pictureOffset: IntOffset = IntOffset.Zero,
    present: (Long, Long) -> Unit = { h, d -> NativeMetalBridge.nativePresent(h, d) },
): Boolean {
    // No frame means nothing was begun, so there is nothing to present and false is returned at
    // once.
    val frame: MetalFrame = NativeMetalBridge.nativeBeginFrame(attachmentHandle) ?: return false
    // Set just before the success path presents, so the outer finally presents exactly once on
    // every other path, and not again when that present itself throws.
    var presented = false

    try {
        val target =
            BackendRenderTarget.makeMetal(
                frame.widthPx,
                frame.heightPx,
                frame.texturePtr,
            )
        val surface =
            Surface.makeFromBackendRenderTarget(
                directContext,
                target,
                SurfaceOrigin.TOP_LEFT,
                SurfaceColorFormat.BGRA_8888,
                ColorSpace.sRGB,
            )

        // When Skia cannot wrap the texture, the render target is closed here; the outer finally
        // still presents the begun frame before false is returned.
        if (surface == null) {
            target.close()
            return false
        }

        try {
            surface.canvas.clear(clearColor)
            surface.canvas.replayPicture(picture, pictureOffset)
            // Flushing before present makes sure the GPU work is submitted ahead of the drawable
            // being shown; syncCpu false avoids waiting on it.
            surface.flushAndSubmit(syncCpu = false)
            presented = true
            present(attachmentHandle, frame.drawablePtr)
        } finally {
            // Closed surface first, then the render target it was built on, whether or not drawing
            // threw.
            surface.close()
            target.close()
        }
    } finally {
        // A frame that was begun must be handed back even when drawing failed or no surface was
        // made, so the bridge is never left holding an unpresented drawable.
        if (!presented) {
            present(attachmentHandle, frame.drawablePtr)
        }
    }

    return presented
}
