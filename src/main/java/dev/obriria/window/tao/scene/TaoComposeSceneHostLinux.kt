/*
 * Connects a toolkit window to a Compose scene. The constructor builds a canvas-layers scene
 * bundle at the window's physical size and density, registers the scene and a snapshot function on
 * the window, and sizes the scene. Native pointer, wheel, key and focus callbacks become Compose
 * events: button and modifier bits are decoded here, and wheel input goes through a scroll router.
 * All of them are sent inside a logging guard. Each render snapshots the whole scene into a raster
 * image, copies its pixels and hands them to the toolkit to present, and asks for another redraw
 * while invalidations remain. Subclasses override the platform context, render and pointer
 * handling.
 */
package dev.obriria.window.tao.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.geometry.Rect as ComposeRect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.WindowClearColorLayers
import dev.obriria.window.tao.dispatch.TaoMainDispatcher
import dev.obriria.window.tao.dnd.TaoDragAndDropManager
import dev.obriria.window.tao.event.GDK_META_MASK
import dev.obriria.window.tao.event.dispatchNativeKeyEvent
import dev.obriria.window.tao.event.wheelToAwtScrollEvent
import dev.obriria.window.tao.ffi.NativeTaoBridge
import java.util.logging.Level
import java.util.logging.Logger
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Native pointer type code for a press; onPointer treats 2 as a release and any other value as a
 * move.
 */
private const val NATIVE_POINTER_PRESS = 1
/**
 * Native button code for the secondary button; onPointer reads 1 as primary and 3 as tertiary.
 */
private const val NATIVE_SECONDARY_BUTTON = 2
/**
 * Held-button bits that onPointer reads from the modifiers word; the Windows host builds them from
 * its own held-button state and ORs them in.
 */
internal const val GDK_BUTTON1_MASK = 256
internal const val GDK_BUTTON2_MASK = 512
internal const val GDK_BUTTON3_MASK = 1024
/**
 * Used by guard to log a failed event before it is rethrown.
 */
internal val linuxHostLogger: Logger = Logger.getLogger("dev.obriria.window.tao.scene")

/**
 * Hosts a window's Compose content on Linux: a canvas-layers scene sized to the window's physical
 * px, drawn into a raster surface on each redraw and presented through the toolkit, with the
 * window's pointer, wheel, key and focus events sent into it.
 */
open class TaoComposeSceneHostLinux internal constructor(
    val window: TaoWindow,
    internal val windowInfo: TaoWindowInfo,
    transparent: Boolean,
    private val onPreviewKeyEvent: () -> ((KeyEvent) -> Boolean)?,
    private val onKeyEvent: () -> ((KeyEvent) -> Boolean)?,
) {
    /** The GL attachment; there is no GL here, so no GPU host is made and this stays 0. */
    val attachmentHandle: Long = 0L

    /** The GL context; null while frames are drawn in a raster surface. */
    val directContext: DirectContext? = null

    /** Colour the frame is cleared to before the scene draws. */
    var clearColor: Int = if (transparent) 0 else androidx.compose.ui.graphics.Color.White.toArgb()

    /** The colour set last through [clearColorLayers]; macOS and Windows hosts provide those to the content. */
    val clearColorArgbState: MutableState<Int> = mutableStateOf(clearColor)

    // A colour set through the layers updates clearColor for the next frame and mirrors it into
    // clearColorArgbState for composition. It also asks for a redraw so the change shows.
    internal val clearColorLayers = WindowClearColorLayers(clearColor) {
        clearColor = it
        clearColorArgbState.value = it
        window.requestRedraw()
    }

    // paintPopupScrims paints these over the main frame; any change to them asks for a redraw.
    val popupScrims = TaoPopupScrims { window.requestRedraw() }

    // Declared before bundle because createPlatformContext, which bundle's initializer calls,
    // passes it on.
    internal val dragAndDropManager = TaoDragAndDropManager(window)

    // Read on each use, so density and dp sizes follow scale changes at the next updateSize.
    private val scale: Float get() = window.scaleFactor

    // createPlatformContext runs inside this initializer, during the base constructor, so a
    // subclass override runs before that subclass's own properties are initialized. Every scene
    // invalidation becomes a window redraw request.
    protected val bundle: TaoSceneBundle = canvasLayersSceneBundle(
        parentCoroutineContext = TaoMainDispatcher,
        initialDensity = Density(scale),
        initialLayoutDirection = LayoutDirection.Ltr,
        initialSize = windowSizePx(),
        platformContext = createPlatformContext(transparent),
        onInvalidate = { window.requestRedraw() },
    ).also {
        // Paints popup scrims over each frame; the macOS and Windows hosts replace this overlay in
        // their init with their own reference to paintPopupScrims.
        it.setRenderOverlay(TaoComposeSceneHostLinuxPaintPopupScrims(this))
    }

    val scene: ComposeScene get() = bundle.scene

    // The router's target reads the scene and scale live and runs scene calls inside guard, so
    // wheel failures are logged like pointer ones.
    private val scrollRouter = TaoSceneScrollRouter(object : TaoSceneScrollRouter.Target {
        override val scene: ComposeScene get() = bundle.scene
        override val scale: Float get() = this@TaoComposeSceneHostLinux.scale
        override fun guard(block: () -> Unit) = this@TaoComposeSceneHostLinux.guard(block)
    })

    private var closed = false

    // The window gets the scene and a snapshot function before the first size is applied from its
    // current bounds.
    init {
        window.scene = bundle.scene
        window.contentSnapshot = TaoComposeSceneHostLinuxSnapshot(this)
        updateSize()
    }

    // No top inset and no semantics listener; the IME is allowed only while an input session is
    // open (non-null).
    protected open fun createPlatformContext(transparent: Boolean): TaoPlatformContextBase = LinuxTaoPlatformContext(
        windowHandle = window.handle,
        topInsetPx = { 0 },
        scaleProvider = { scale },
        windowInfo = windowInfo,
        semanticsOwnerListener = null,
        dragAndDropManager = dragAndDropManager,
        textToolbar = NoTextToolbar,
        onInputSession = { NativeTaoBridge.nativeSetImeAllowed(window.handle, it != null) },
        isWindowTransparent = transparent,
    )

    // Asks for a redraw after the content is set, so a frame is drawn for it.
    fun setContent(parent: CompositionContext, content: @Composable () -> Unit) {
        bundle.scene.setContent(parent, content)
        window.requestRedraw()
    }

    // Width and height come from indexes 2 and 3 of the outer bounds; with no bounds the size is
    // 1×1.
    private fun windowSizePx(): IntSize =
        window.outerBoundsPx()?.let { IntSize(it[2].toInt(), it[3].toInt()) } ?: IntSize(1, 1)

    /** Follows the window's physical size and scale. */
    fun updateSize() {
        // The same physical size goes to the scene and to windowInfo. Example: 1600×1200 px at
        // scale 2 gives a container of 800×600 dp.
        val size = windowSizePx()
        bundle.scene.density = Density(scale)
        bundle.scene.size = size
        windowInfo.containerSize = size
        windowInfo.containerDpSize = DpSize((size.width / scale).dp, (size.height / scale).dp)
        window.requestRedraw()
    }

    /** Draws one frame and presents it. */
    open fun render() {
        // The redraw latch is reset even when no frame follows, as when the scene has no size.
        if (closed) return
        window.resetRedrawLatch()
        val frame = snapshotContent(null) ?: return
        val size = IntSize(frame.width, frame.height)
        // One int per pixel; an 800×600 frame fills 480,000 ints.
        val pixels = IntArray(size.width * size.height).also { frame.readPixels(it) }
        NativeTaoBridge.nativePresent(window.handle, size.width, size.height, pixels)
        TaoPresentDiagnostics.record(window.handle, size)
        // Invalidations still pending after presenting schedule the next frame.
        if (bundle.hasInvalidations) window.requestRedraw()
    }

    /** The window's content as an image: all of it for null, else [rect] in window px. */
    fun snapshotContent(rect: IntRect?): ImageBitmap? {
        // Null when the scene has no size yet or the requested area has no width or height.
        val size = bundle.scene.size ?: return null
        val area = rect ?: IntRect(0, 0, size.width, size.height)
        if (area.width <= 0 || area.height <= 0) return null
        // The whole scene is recorded even for a sub-rectangle, and replaying at (-left, -top)
        // moves the area's corner to the surface origin. Example: rect (100,50)-(300,150) gives a
        // 200×100 surface with the picture drawn at (-100,-50).
        val picture = recordSceneToPicture(bundle, size.width, size.height)
        return Surface.makeRasterN32Premul(area.width, area.height).use { surface ->
            surface.canvas.clear(clearColor)
            surface.canvas.replayPicture(picture, IntOffset(-area.left, -area.top))
            // The picture is closed once replayed; use closes the surface after the image snapshot
            // is taken from it.
            picture.close()
            surface.makeImageSnapshot().toComposeImageBitmap()
        }
    }

    /** Paints the scrims of the window's native popup layers over the main frame. */
    fun paintPopupScrims(canvas: Canvas) {
        // Nothing is painted before the scene has a size; the scrims cover the full scene
        // rectangle in px.
        val size = bundle.scene.size ?: return
        popupScrims.paint(canvas, Rect.makeWH(size.width.toFloat(), size.height.toFloat()))
    }

    // A pointer event the drag-and-drop manager takes never reaches the scene.
    open fun onPointer(type: Int, xPx: Float, yPx: Float, button: Int, modifiers: Int) {
        if (dragAndDropManager.handlePointer(type, xPx, yPx)) return
        val eventType = when (type) {
            NATIVE_POINTER_PRESS -> PointerEventType.Press
            2 -> PointerEventType.Release
            else -> PointerEventType.Move
        }
        val pointerButton = when (button) {
            1 -> PointerButton.Primary
            NATIVE_SECONDARY_BUTTON -> PointerButton.Secondary
            3 -> PointerButton.Tertiary
            else -> null
        }
        // GDK reports the button masks as they were before this event, so a press adds its button
        // and a release drops it.
        fun pressed(mask: Int, b: PointerButton): Boolean = when {
            // Example: a primary release with bit 256 set in modifiers reports primary as not
            // pressed. A secondary press with modifiers 0 reports secondary as pressed.
            pointerButton == b && eventType == PointerEventType.Press -> true
            pointerButton == b && eventType == PointerEventType.Release -> false
            else -> modifiers and mask != 0
        }
        // Modifiers are stored on windowInfo before the event is sent, so anything reading them
        // sees this event's keys.
        val keyboard = keyboardModifiers(modifiers)
        windowInfo.keyboardModifiers = keyboard
        // A press ends any pan the scroll router is running before the press reaches the scene.
        if (eventType == PointerEventType.Press) scrollRouter.finishPan()
        guard {
            // Secondary is read from the button-3 mask and tertiary from the button-2 mask. A move
            // carries no button; a press or release carries the decoded one, which is null for
            // unknown codes.
            bundle.scene.sendPointerEvent(
                eventType = eventType,
                position = Offset(xPx, yPx),
                type = PointerType.Mouse,
                buttons = PointerButtons(
                    isPrimaryPressed = pressed(GDK_BUTTON1_MASK, PointerButton.Primary),
                    isSecondaryPressed = pressed(GDK_BUTTON3_MASK, PointerButton.Secondary),
                    isTertiaryPressed = pressed(GDK_BUTTON2_MASK, PointerButton.Tertiary),
                ),
                keyboardModifiers = keyboard,
                button = if (eventType == PointerEventType.Move) null else pointerButton,
            )
        }
    }

    // Deltas become an AWT-style scroll event that the router delivers at the pointer position.
    open fun onWheel(xPx: Float, yPx: Float, dx: Float, dy: Float, modifiers: Int) =
        scrollRouter.onScroll(xPx, yPx, wheelToAwtScrollEvent(dx, dy, false, modifiers))

    // The preview and key handlers are read through their providers at dispatch time, so a changed
    // handler applies from the next key.
    fun onKey(type: Int, vkCode: Int, codePoint: Int, modifiers: Int) {
        windowInfo.keyboardModifiers = keyboardModifiers(modifiers)
        guard { dispatchNativeKeyEvent(bundle.scene, type, vkCode, codePoint, modifiers, onPreviewKeyEvent(), onKeyEvent()) }
    }

    fun onFocusChanged(focused: Boolean) {
        windowInfo.isWindowFocused = focused
        // Losing window focus releases Compose focus; gaining it restores nothing here.
        if (!focused) bundle.scene.focusManager.releaseFocus()
    }

    // Bit 1 is shift, 4 ctrl, 8 alt and GDK_META_MASK meta; for example, modifiers 5 means shift
    // and ctrl.
    private fun keyboardModifiers(modifiers: Int) = PointerKeyboardModifiers(
        isCtrlPressed = modifiers and 4 != 0,
        isShiftPressed = modifiers and 1 != 0,
        isAltPressed = modifiers and 8 != 0,
        isMetaPressed = modifiers and GDK_META_MASK != 0,
    )

    // Logs a failing event at SEVERE with the window handle, then rethrows it, so callers still
    // see the exception; Errors pass through unlogged.
    private inline fun guard(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            linuxHostLogger.log(Level.SEVERE, "Event failed in window ${window.handle}", e)
            throw e
        }
    }

    // Runs once; later calls return at once. The window's scene and snapshot references are
    // cleared before the bundle closes, and render does nothing once closed.
    open fun close() {
        if (closed) return
        closed = true
        scrollRouter.cancel()
        window.scene = null
        window.contentSnapshot = null
        bundle.close()
    }
}

// The toolkit shows no text toolbar.
internal object NoTextToolbar : TextToolbar {
    /**
     * Always hidden; showMenu and hide do nothing, so copy, cut, paste and select-all requests are
     * dropped.
     */
    override val status: TextToolbarStatus get() = TextToolbarStatus.Hidden
    override fun showMenu(
        rect: ComposeRect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {}
    override fun hide() {}
}
