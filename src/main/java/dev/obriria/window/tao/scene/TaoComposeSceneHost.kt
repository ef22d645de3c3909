package dev.obriria.window.tao.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.WindowExceptionHandler
import dev.obriria.window.FullscreenControlsDisposer
import dev.obriria.window.MenuBarMonitorDisposer
import dev.obriria.window.MenuBarOffsetDisposer
import dev.obriria.window.tao.ClearColorWatcher
import dev.obriria.window.tao.HiddenDockDisposeEffect
import dev.obriria.window.tao.LocalTaoNativePopupLayerFactory
import dev.obriria.window.tao.LocalWindowClearColorLayers
import dev.obriria.window.tao.MacOSStyle
import dev.obriria.window.tao.TaoDockPolicy
import dev.obriria.window.tao.TaoMonitors
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.dispatch.TaoMainDispatcher
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.ffi.PopupNativeBridge
import dev.obriria.window.tao.popup.PopupScreenGeometry
import dev.obriria.window.tao.popup.TaoPopupHost
import dev.obriria.window.tao.popup.TaoPopupSceneLayer
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.DirectContext

private const val NATIVE_POINTER_PRESS = 1
/**
 * Window size, in UTF-16 code units, for IME document text.
 */
internal const val IME_DOCUMENT_WINDOW_UTF16 = 128

/**
 * Hosts a window's Compose content on macOS: the scene and its input as on Linux, but each frame is
 * drawn with Metal, on the host's render thread, into a CAMetalLayer attached to the window's view,
 * and the window's native popup layers ([TaoPopupSceneLayer]) are drawn after it. Where Metal cannot
 * be reached (no view, or its library not loaded) frames are presented as on Linux.
 */
internal class TaoComposeSceneHost(
    window: TaoWindow,
    windowInfo: TaoWindowInfo,
    transparent: Boolean,
    onPreviewKeyEvent: () -> ((KeyEvent) -> Boolean)?,
    onKeyEvent: () -> ((KeyEvent) -> Boolean)?,
) : TaoComposeSceneHostLinux(window, windowInfo, transparent, onPreviewKeyEvent, onKeyEvent), TaoPopupHost {
    private val nsView = window.nativeHandle
    private lateinit var renderThread: Thread
    private val renderExecutor = Executors.newSingleThreadExecutor {
        Thread(it, "tao-metal-render").apply {
            isDaemon = true
            renderThread = this
        }
    }
    private val attachment: Long =
        if (NativeMetalBridge.isLoaded() && nsView != 0L) NativeMetalBridge.nativeAttachOverlay(nsView) else 0L
    private val context: DirectContext? = if (attachment == 0L) null else runOnRenderThread {
        DirectContext.makeMetal(NativeMetalBridge.nativeDevicePtr(attachment), NativeMetalBridge.nativeQueuePtr(attachment))
    }

    /** The window's Metal device and context, for content that makes its own textures. */
    val metalTextureHost: TaoMetalTextureHost? = context?.let { ctx ->
        object : TaoMetalTextureHost {
            override val metalDevicePtr: Long = NativeMetalBridge.nativeDevicePtr(attachment)
            override val directContext: DirectContext = ctx
            override fun <T> runOnRenderThread(block: () -> T): T = this@TaoComposeSceneHost.runOnRenderThread(block)
        }
    }

    // How far the menu bar, revealed over a fullscreen window, pushes the content down.
    private val menuBarOffsetPx = mutableIntStateOf(0)

    /** Set while frames present in a transaction with the window's native changes. */
    @Volatile
    internal var rendererIsInteropActive = false

    private val renderers = LinkedHashMap<Any, () -> TaoRecordedSurface?>()
    private val popupLayers = mutableListOf<TaoPopupSceneLayer>()
    private var layerSize = IntSize.Zero
    private var frameInFlight = false
    private var redrawAfterFrame = false
    private var closed = false
    private val rectGuard = RectManagerEdtGuard(CoroutineScope(TaoMainDispatcher)) { window.requestRedraw() }

    /** Makes the window's native popup layers; null where their panels cannot be made. */
    val popupLayerFactory: ((Density, LayoutDirection, Boolean, Boolean) -> ComposeSceneLayer)? =
        if (context == null || !PopupNativeBridge.isLoaded()) null
        else { density, layoutDirection, focusable, consumeOutside ->
            TaoPopupSceneLayer(this, density, layoutDirection, focusable, consumeOutside).also { popupLayers += it }
        }

    init {
        bundle.setRenderOverlay(TaoComposeSceneHostPaintPopupScrims(this))
    }

    override fun createPlatformContext(transparent: Boolean): TaoPlatformContextBase = TaoPlatformContext(
        windowHandle = window.handle,
        topInsetPx = { menuBarOffsetPx.intValue },
        scaleProvider = { window.scaleFactor },
        windowInfo = windowInfo,
        dragAndDropManager = dragAndDropManager,
        textToolbar = NoTextToolbar,
        onInputSession = { NativeTaoBridge.nativeSetImeAllowed(window.handle, it != null) },
        isWindowTransparent = transparent,
    )

    /**
     * Records the frame on the main thread, then replays it and the popup layers' frames with Metal
     * on the render thread and waits there for the display's vsync; a redraw asked for meanwhile
     * follows once that frame is done.
     */
    override fun render() {
        val ctx = context ?: return super.render()
        if (closed) return
        window.resetRedrawLatch()
        if (frameInFlight) {
            redrawAfterFrame = true
            return
        }
        val size = scene.size ?: return
        val picture = recordSceneToPicture(bundle, size.width, size.height)
        rectGuard.afterFrame()
        val popups = renderers.values.mapNotNull { it() }
        val clear = clearColor
        val skipMain = !NativeTaoBridge.nativeIsVisible(window.handle)
        val frameScale = window.scaleFactor
        val resized = size != layerSize
        layerSize = size
        frameInFlight = true
        renderExecutor.execute {
            try {
                // Each frame's drawable is sized from the view when it begins; the layer takes the
                // window's new size in the transaction that presents the first frame of that size.
                val tx = TaoInteropTransaction(
                    if (resized) ({ NativeMetalBridge.nativeResize(attachment, size.width, size.height, frameScale) }) else null,
                )
                if (tx.isInteropActive) rendererIsInteropActive = true
                val presented = Ref.BooleanRef()
                renderMainAndPopups(skipMain, presented, attachment, ctx, picture, clear, popups, rendererIsInteropActive, tx)
                if (presented.element) TaoPresentDiagnostics.record(window.handle, size)
                waitForVSync(attachment)
            } finally {
                TaoMainDispatcher.dispatch(EmptyCoroutineContext) {
                    frameInFlight = false
                    if (!closed && (redrawAfterFrame || bundle.hasInvalidations)) window.requestRedraw()
                    redrawAfterFrame = false
                }
            }
        }
    }

    /** Presents each popup layer's recorded frame into its own panel; every picture is closed. */
    internal fun replayPopups(surfaces: List<TaoRecordedSurface>) {
        for (s in surfaces) s.picture.use {
            if (s.isAlive()) {
                replayPictureToFrame(s.attachmentHandle, s.directContext, it, s.clearColor, s.pictureOffset, s.present)
            }
        }
    }

    /**
     * The window's content with what macOS adds to it: the native popup layers, the Metal texture
     * host and clear colour, the fullscreen controls that [macOSStyle] asks for, the menu bar's
     * offset in fullscreen, and the Dock icon hidden while a [hiddenFromDock] window is [visible].
     */
    @Composable
    internal fun Content(
        macOSStyle: MacOSStyle?,
        hiddenFromDock: Boolean,
        visible: Boolean,
        content: @Composable () -> Unit,
    ) {
        val native = NativeMetalBridge.isLoaded() && nsView != 0L
        LaunchedEffect(Unit) { ClearColorWatcher(this@TaoComposeSceneHost, window).invoke(this) }
        // The classic style keeps the classic fullscreen controls; a window without one has the new ones.
        val newFullscreenControls = macOSStyle != MacOSStyle.Classic
        DisposableEffect(newFullscreenControls) {
            if (native && newFullscreenControls) NativeMetalBridge.nativeSetNewFullscreenControls(nsView, true)
            FullscreenControlsDisposer(true, newFullscreenControls, window)
        }
        DisposableEffect(Unit) {
            if (native) NativeMetalBridge.nativeInstallMenuBarMonitor(nsView)
            MenuBarMonitorDisposer(true, window)
        }
        LaunchedEffect(Unit) {
            if (native) NativeMetalBridge.menuBarOffsetFlow(nsView).collect { menuBarOffsetPx.intValue = it }
        }
        DisposableEffect(Unit) { MenuBarOffsetDisposer(true, window) }
        if (hiddenFromDock) {
            DisposableEffect(visible) {
                if (visible) TaoDockPolicy.onWindowShown()
                HiddenDockDisposeEffect(visible)
            }
        }
        CompositionLocalProvider(
            LocalTaoNativePopupLayerFactory provides popupLayerFactory,
            LocalTaoMetalTextureHost provides metalTextureHost,
            LocalWindowClearColorLayers provides clearColorLayers,
            content = content,
        )
    }

    override val parentNsView: Long get() = nsView
    override val parentWindowSize: IntSize get() = windowInfo.containerSize
    override val parentWindowInfo: WindowInfo get() = windowInfo
    override val scale: Float get() = window.scaleFactor
    override val coordinateOffset: IntOffset get() = IntOffset.Zero
    override val sceneCoroutineContext: CoroutineContext get() = TaoMainDispatcher
    override val exceptionHandler: WindowExceptionHandler? get() = bundle.exceptionHandler

    override val workAreaSize: IntSize
        get() = TaoMonitors.forWindow(window).workArea.let { IntSize(it[2], it[3]) }

    override val popupScreenGeometry: PopupScreenGeometry?
        get() = window.outerBoundsPx()?.let { b ->
            PopupScreenGeometry(IntOffset(b[0].toInt(), b[1].toInt()), NativeTaoBridge.nativeMonitors().map { workArea(it.workArea) })
        }

    private fun workArea(a: IntArray) = IntRect(a[0], a[1], a[0] + a[2], a[1] + a[3])

    override fun requestRedraw() = window.requestRedraw()

    override fun setCursor(code: Int) = NativeTaoBridge.setCursorIcon(window.handle, code)

    override fun registerRenderer(token: Any, renderer: () -> TaoRecordedSurface?) {
        renderers[token] = renderer
    }

    override fun unregisterRenderer(token: Any) {
        renderers.remove(token)
    }

    override fun onLayerClosed(layer: TaoPopupSceneLayer) {
        popupLayers -= layer
    }

    override fun <T> runOnRenderThread(block: () -> T): T =
        if (::renderThread.isInitialized && Thread.currentThread() === renderThread) block()
        else renderExecutor.submit(Callable(block)).get()

    override fun close() {
        if (closed) return
        closed = true
        popupLayers.toList().forEach { it.close() }
        super.close()
        // The context is closed on the thread that made it, after any frame still queued there, and
        // before the overlay it draws into goes.
        context?.let { ctx -> runOnRenderThread { ctx.close() } }
        if (attachment != 0L) NativeMetalBridge.nativeDetach(attachment)
        renderExecutor.shutdown()
    }
}
