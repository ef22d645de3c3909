package dev.obriria.window.tao.scene

import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.hasInvalidations
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.WindowExceptionHandler
import org.jetbrains.skia.Canvas
import kotlin.coroutines.CoroutineContext

/** A [ComposeScene] with the [FrameRecomposer] that drives its frames. */
class TaoSceneBundle internal constructor(
    val scene: ComposeScene,
    private val recomposer: FrameRecomposer,
) : AutoCloseable {
    /** Takes failures of a frame; without one they propagate. */
    var exceptionHandler: WindowExceptionHandler? = null

    private var overlay: ((Canvas) -> Unit)? = null

    /** Paints [overlay] over every frame, after the scene. */
    fun setRenderOverlay(overlay: (Canvas) -> Unit) {
        this.overlay = overlay
    }

    /** Runs the frame at [nanoTime] (recomposition, effects, layout) and draws it onto [canvas]. */
    fun render(canvas: Canvas, nanoTime: Long) {
        // Recomposition comes first so layout sees the new composition, and the overlay is drawn
        // last so it lies over the scene.
        try {
            recomposer.performFrame(nanoTime)
            scene.measureAndLayout()
            scene.draw(canvas.asComposeCanvas())
            overlay?.invoke(canvas)
        } catch (e: Throwable) {
            // With a handler the failure stops here, and the frame may be left partly drawn on the
            // canvas.
            exceptionHandler?.onException(e) ?: throw e
        }
    }

    /** True while the scene has work that needs another frame. */
    val hasInvalidations: Boolean get() = scene.hasInvalidations() || recomposer.hasPendingWork()

    /**
     * The scene is closed before the recomposer that drives it.
     */
    override fun close() {
        scene.close()
        recomposer.close()
    }
}

/** A canvas-layers scene (popups drawn in the scene itself); [onInvalidate] asks for a frame. */
fun canvasLayersSceneBundle(
    parentCoroutineContext: CoroutineContext,
    initialDensity: Density,
    initialLayoutDirection: LayoutDirection,
    initialSize: IntSize,
    platformContext: PlatformContext,
    onInvalidate: () -> Unit,
): TaoSceneBundle {
    // The recomposer and the scene share [onInvalidate], so either one asking for work leads to
    // the same frame request.
    val recomposer = FrameRecomposer(parentCoroutineContext, onInvalidate)
    val scene = CanvasLayersComposeScene(
        recomposer,
        initialDensity,
        initialLayoutDirection,
        initialSize,
        platformContext,
        onInvalidate,
    )
    return TaoSceneBundle(scene, recomposer)
}
