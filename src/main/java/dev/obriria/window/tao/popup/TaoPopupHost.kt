package dev.obriria.window.tao.popup

import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.WindowExceptionHandler
import dev.obriria.window.tao.scene.TaoPopupScrims
import dev.obriria.window.tao.scene.TaoRecordedSurface
import kotlin.coroutines.CoroutineContext

/** What a [TaoPopupSceneLayer] takes from the window that opens it. */
internal interface TaoPopupHost {
    /**
     * Shared by the window and its popup layers, so a layer's scrim dims the window and the layers
     * opened before it.
     */
    val popupScrims: TaoPopupScrims

    /** The window's view, which the popup panels are attached to. */
    val parentNsView: Long

    /** The window's size in px. */
    val parentWindowSize: IntSize

    val parentWindowInfo: WindowInfo

    /** Size in px of the work area of the window's monitor, which popups are laid out against. */
    val workAreaSize: IntSize

    val scale: Float

    /** From window px to px relative to the window's content origin. */
    val coordinateOffset: IntOffset

    /** Null when unknown: popups then stay where layout puts them. */
    val popupScreenGeometry: PopupScreenGeometry?

    val sceneCoroutineContext: CoroutineContext

    val exceptionHandler: WindowExceptionHandler?

    fun requestRedraw()

    fun setCursor(code: Int)

    /** [renderer] records the layer for each frame of the window, or gives null to skip it. */
    fun registerRenderer(token: Any, renderer: () -> TaoRecordedSurface?)

    /**
     * Takes the token given to registerRenderer; the layer is then no longer recorded with the
     * window's frames.
     */
    fun unregisterRenderer(token: Any)

    /**
     * Lets the window drop a layer once it has closed.
     */
    fun onLayerClosed(layer: TaoPopupSceneLayer)

    /** Runs [block] on the window's render thread and waits for its result. */
    fun <T> runOnRenderThread(block: () -> T): T
}
