/*
 * Hosts one Compose popup in its own native panel with a Metal layer and a private ComposeScene,
 * apart from the parent window's scene. Construction creates the panel at an offscreen position,
 * attaches a Metal overlay, and builds a Skia DirectContext on the host's render thread. It then
 * registers a recording callback and a scrim provider with the host under one identity token. Each
 * layout write to boundsInWindow recomputes the decoration-inflated draw bounds, moves and clamps
 * the native frame, and resizes the Metal layer. The host later calls recordSurface, which records
 * the scene as a picture shifted by those draw bounds. Native pointer, scroll and key callbacks
 * are turned into scene coordinates and sent to the inner scene, and close unregisters, detaches
 * and releases all of this in a fixed order.
 */
package dev.obriria.window.tao.popup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import dev.obriria.window.tao.event.appKitWheelToAwtScrollEvent
import dev.obriria.window.tao.event.dispatchNativeKeyEvent
import dev.obriria.window.tao.event.toTaoCursorIconCode
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.PopupNativeBridge
import dev.obriria.window.tao.scene.LocalTaoMetalTextureHost
import dev.obriria.window.tao.scene.TaoMetalTextureHost
import dev.obriria.window.tao.scene.TaoPlatformContextBase
import dev.obriria.window.tao.scene.TaoRecordedSurface
import dev.obriria.window.tao.scene.TaoSceneBundle
import dev.obriria.window.tao.scene.TaoSceneScrollRouter
import dev.obriria.window.tao.scene.canvasLayersSceneBundle
import dev.obriria.window.tao.scene.recordSceneToPicture
import java.util.concurrent.CancellationException
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.Rect

/**
 * One popup's compose layer, backed by its own native `NSPanel` with a `CAMetalLayer` attached to
 * the panel's content view and its own [ComposeScene]. The panel's frame follows [boundsInWindow].
 */
internal class TaoPopupSceneLayer(
  private val host: TaoPopupHost,
  initialDensity: Density,
  initialLayoutDirection: LayoutDirection,
  initialFocusable: Boolean,
  initialConsumePointerInputOutside: Boolean,
) : ComposeSceneLayer {

  /**
   * Forwarded to the inner scene so its layout follows; sceneScale and the scroll router read
   * density.density live, so they pick up the change without any extra step.
   */
  override var density: Density = initialDensity
    set(value) {
      field = value
      innerScene.density = value
    }

  override var layoutDirection: LayoutDirection = initialLayoutDirection
    set(value) {
      field = value
      innerScene.layoutDirection = value
    }

  /**
   * Pushed to the panel on every write. The initial value skips this setter, so init pushes it
   * once explicitly.
   */
  override var focusable: Boolean = initialFocusable
    set(value) {
      field = value
      PopupNativeBridge.nativeSetFocusable(panelHandle, value)
    }

  /**
   * An empty rect keeps the previous contentBounds, so a popup that lays out at zero size keeps
   * its last frame. Before the first non-empty rect, updateNativeFrame returns early and the panel
   * stays offscreen, but a redraw is still requested.
   */
  override var boundsInWindow: IntRect = IntRect.Zero
    set(value) {
      field = value
      if (!value.isEmpty) contentBounds = value
      updateNativeFrame()
      host.requestRedraw()
    }

  private val scrimColorState: MutableState<Color?> = mutableStateOf(null)

  /**
   * Backed by snapshot state so composables reading popupWindowInfo.containerSize recompose when a
   * scrim appears or goes. Setting it also resizes the scene at once and tells the scrim registry
   * to repaint.
   */
  override var scrimColor: Color?
    get() = scrimColorState.value
    set(value) {
      scrimColorState.value = value
      syncSceneSize()
      host.popupScrims.notifyChanged()
    }

  override var compositionLocalContext: CompositionLocalContext? = null

  /**
   * Identity key shared by registerRenderer, popupScrims register, paintAbove and unregister. All
   * of them must use this same object for this popup.
   */
  private val rendererToken = Any()
  /**
   * Starts at the parent window size, at least 1, until updateNativeFrame replaces it with the
   * draw bounds' size.
   */
  private var widthPx: Int = host.parentWindowSize.width.coerceAtLeast(1)
  private var heightPx: Int = host.parentWindowSize.height.coerceAtLeast(1)
  /**
   * Captured once. Every nativeResize call uses this value even if density changes later.
   */
  private val scale: Float = host.scale
  private val sceneLayoutSize: IntSize = host.workAreaSize.let {
    IntSize(it.width.coerceAtLeast(1), it.height.coerceAtLeast(1))
  }
  // Native panel frame in window coordinates: the content bounds inflated for decoration.
  // The scene is recorded relative to this rect.
  private var drawBounds: IntRect = IntRect.Zero
  // Last non-empty bounds from layout; drives the panel frame and the interactive region.
  private var contentBounds: IntRect = IntRect.Zero

  /**
   * The panel is created at -OFFSCREEN_OFFSET_PX on both axes so nothing shows before the first
   * layout places it. A zero handle makes require throw IllegalArgumentException and aborts
   * construction.
   */
  private val panelHandle: Long = PopupNativeBridge.nativeCreatePanel(
    host.parentNsView,
    -OFFSCREEN_OFFSET_PX,
    -OFFSCREEN_OFFSET_PX,
    widthPx,
    heightPx
  ).also {
    require(it != 0L) { "Failed to allocate popup NSPanel" }
  }

  /**
   * A var because close sets it to 0. recordSurface checks for 0 and stops producing surfaces
   * after detach.
   */
  private var attachmentHandle: Long = NativeMetalBridge.nativeAttachOverlay(
    PopupNativeBridge.nativeContentNsView(panelHandle)
  ).also {
    require(it != 0L) { "Failed to attach popup CAMetalLayer" }
  }

  /**
   * Built on the render thread from this attachment's own Metal device and queue. close must
   * therefore also close it on the render thread before detaching the attachment.
   */
  private val directContext: DirectContext =
    host.runOnRenderThread { DirectContext.makeMetal(NativeMetalBridge.nativeDevicePtr(attachmentHandle), NativeMetalBridge.nativeQueuePtr(attachmentHandle)) }

  @Volatile
  private var disposed = false

  /**
   * Given to content through LocalTaoMetalTextureHost; render-thread work goes through the host's
   * thread. Set to null on close.
   */
  private var metalTextureHost: TaoMetalTextureHost? = object : TaoMetalTextureHost {
    override val metalDevicePtr: Long = NativeMetalBridge.nativeDevicePtr(attachmentHandle)
    override val directContext: DirectContext = this@TaoPopupSceneLayer.directContext
    override fun <T> runOnRenderThread(block: () -> T): T = host.runOnRenderThread(block)
  }

  // While a scrim is active the inner scene takes the parent window's size; otherwise it uses the
  // work-area layout size.
  private fun dialogContainerSize(): IntSize {
    val parentSize = host.parentWindowInfo.containerSize
    return IntSize(parentSize.width.coerceAtLeast(1), parentSize.height.coerceAtLeast(1))
  }

  /**
   * Only assigns when the wanted size differs, so repeated calls from recordSurface do not resize
   * the scene each frame.
   */
  private fun syncSceneSize() {
    val want = if (scrimColorState.value != null) dialogContainerSize() else sceneLayoutSize
    if (innerScene.size != want) innerScene.size = want
  }

  /**
   * Always reports the window as focused. containerSize makes the same dialog-or-work-area choice
   * as syncSceneSize, so layout and reported size agree.
   */
  private val popupWindowInfo: WindowInfo = object : WindowInfo {
    override val isWindowFocused: Boolean get() = true
    override val containerSize: IntSize
      get() = if (scrimColorState.value != null) dialogContainerSize() else sceneLayoutSize
  }

  /**
   * Scene invalidations only ask the host to redraw; the actual recording happens later in
   * recordSurface.
   */
  private val sceneBundle: TaoSceneBundle = canvasLayersSceneBundle(
    parentCoroutineContext = host.sceneCoroutineContext,
    initialDensity = density,
    initialLayoutDirection = layoutDirection,
    initialSize = sceneLayoutSize,
    platformContext = object : TaoPlatformContextBase() {
      override val sceneScale: Float get() = density.density
      override val windowInfo: WindowInfo get() = popupWindowInfo
      override fun setPointerIcon(pointerIcon: PointerIcon) {
        host.setCursor(pointerIcon.toTaoCursorIconCode())
      }
      override val isWindowTransparent: Boolean get() = true
    },
    onInvalidate = { host.requestRedraw() }
  ).also {
    it.exceptionHandler = host.exceptionHandler
    // The rect starts at drawBounds' origin in scene coordinates and spans widthPx by heightPx,
    // which is exactly the area the picture covers.
    it.setRenderOverlay { canvas ->
      // Paint the popup scrims over the scene within this panel's draw area.
      host.popupScrims.paintAbove(
        rendererToken,
        canvas,
        Rect.makeXYWH(drawBounds.left.toFloat(), drawBounds.top.toFloat(), widthPx.toFloat(), heightPx.toFloat()),
      )
    }
  }

  private val innerScene: ComposeScene get() = sceneBundle.scene
  /**
   * guard rethrows cancellation, and sends other throwables to the host handler, or rethrows them
   * when there is none.
   */
  private val scrollRouter = TaoSceneScrollRouter(object : TaoSceneScrollRouter.Target {
    override val scene: ComposeScene get() = innerScene
    override val scale: Float get() = density.density
    override fun guard(block: () -> Unit) {
      val handler = host.exceptionHandler
      try {
        block()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        if (handler != null) handler.onException(e) else throw e
      }
    }
  })

  private var onPreviewKeyEvent: ((KeyEvent) -> Boolean)? = null
  private var onKeyEvent: ((KeyEvent) -> Boolean)? = null
  private var onOutsidePointerEvent: ((PointerEventType, PointerButton?) -> Unit)? = null

  override var consumePointerInputOutside: Boolean

  /**
   * Runs after every property initializer above, so the panel, attachment and scene bundle already
   * exist. The Metal layer is sized first, then input callbacks and hit testing are enabled, then
   * the layer registers with the host.
   */
  init {
    NativeMetalBridge.nativeResize(attachmentHandle, widthPx, heightPx, scale)
    PopupNativeBridge.nativeSetEventCallback(panelHandle, PopupEventCallback())
    PopupNativeBridge.nativeSetRegionHitTestEnabled(panelHandle, true)
    host.registerRenderer(rendererToken, ::recordSurface)
    host.popupScrims.register(rendererToken) { scrimColor }
    consumePointerInputOutside = initialConsumePointerInputOutside
    PopupNativeBridge.nativeSetFocusable(panelHandle, focusable)
  }

  /** Converts panel-local coordinates into scene coordinates. */
  private fun scenePosition(x: Float, y: Float): Offset = Offset(x + drawBounds.left, y + drawBounds.top)

  /**
   * The caller's compositionLocalContext is applied outermost. The Metal host and popup window
   * info are provided inside it, so they win over any values for the same locals in the base
   * context.
   */
  override fun setContent(parentCompositionContext: CompositionContext, content: @Composable () -> Unit) {
    innerScene.setContent {
      val base: CompositionLocalContext? = compositionLocalContext
      val inner: @Composable () -> Unit = {
        CompositionLocalProvider(
          LocalTaoMetalTextureHost provides metalTextureHost,
          LocalWindowInfo provides popupWindowInfo,
        ) {
          content()
        }
      }
      if (base != null) {
        CompositionLocalProvider(base) { inner() }
      } else {
        inner()
      }
    }
    host.requestRedraw()
  }

  override fun setKeyEventListener(
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
  ) {
    this.onPreviewKeyEvent = onPreviewKeyEvent
    this.onKeyEvent = onKeyEvent
  }

  /**
   * A non-null listener installs the native outside-click monitor and null removes it.
   * PopupOutsideListener reads the current field on each click.
   */
  override fun setOutsidePointerEventListener(onOutsidePointerEvent: ((PointerEventType, PointerButton?) -> Unit)?) {
    this.onOutsidePointerEvent = onOutsidePointerEvent
    if (onOutsidePointerEvent != null) {
      PopupNativeBridge.nativeInstallOutsideClickMonitor(panelHandle, PopupOutsideListener())
    } else {
      PopupNativeBridge.nativeUninstallOutsideClickMonitor(panelHandle)
    }
  }

  /**
   * Scene coordinates are window coordinates here. scenePosition adds drawBounds' origin to
   * panel-local input, so no conversion is needed.
   */
  override fun calculateLocalPosition(positionInWindow: IntOffset): IntOffset = positionInWindow

  /**
   * Example: contentBounds (100,50)-(300,250) with drawBounds (90,40)-(310,260) gives a 220×220
   * panel and an interactive region at (10,10) sized 200×200. The clamp offset moves only the
   * frame; the region is panel-local and does not change.
   */
  private fun updateNativeFrame() {
    if (contentBounds.isEmpty || disposed) return
    drawBounds = popupDrawBounds(contentBounds, density.density)
    // Translate into parent coordinates, then shift frame and content by the same clamp offset so
    // the popup stays on screen.
    val coordinateOffset = host.coordinateOffset
    val contentScreen = contentBounds.translate(coordinateOffset)
    val frameScreen = drawBounds.translate(coordinateOffset)
    val geometry = host.popupScreenGeometry
    val clampOffset = popupScreenClampOffset(contentScreen, geometry)

    val w = drawBounds.width.coerceAtLeast(1)
    val h = drawBounds.height.coerceAtLeast(1)
    PopupNativeBridge.nativeSetFrameInWindow(
      panelHandle,
      frameScreen.left + clampOffset.x,
      frameScreen.top + clampOffset.y,
      w,
      h,
    )
    // Region coordinates are panel-local content-only offsets. Uses the layout content bounds, not the
    // decoration-inflated drawBounds.
    PopupNativeBridge.nativeSetInteractiveRegions(
      panelHandle,
      floatArrayOf(
        (contentBounds.left - drawBounds.left).toFloat(),
        (contentBounds.top - drawBounds.top).toFloat(),
        contentBounds.width.toFloat(),
        contentBounds.height.toFloat(),
      ),
      1,
    )
    // Diagnostics are recorded only when the host knows the screen geometry, since the screen
    // origin comes from it.
    if (geometry != null) {
      val screenOrigin = geometry.parentContentOriginPx + clampOffset
      TaoPopupDiagnostics.record(
        PopupFrameRecord(
          boundsInWindowPx = boundsInWindow,
          frameOnScreenPx = frameScreen.translate(screenOrigin),
          contentOnScreenPx = contentScreen.translate(screenOrigin),
          clampOffsetPx = clampOffset,
          panelHandle = panelHandle,
        )
      )
    }
    // The Metal layer is resized only when the pixel size changed, not on moves.
    if (w != widthPx || h != heightPx) {
      widthPx = w
      heightPx = h
      NativeMetalBridge.nativeResize(attachmentHandle, widthPx, heightPx, scale)
    }
  }

  /**
   * Returns null while disposed or detached so the host skips this popup. pictureOffset maps scene
   * to panel pixels: with drawBounds left 90, scene x 90 draws at panel x 0.
   */
  private fun recordSurface(): TaoRecordedSurface? {
    if (disposed || widthPx <= 0 || heightPx <= 0 || attachmentHandle == 0L) return null
    // Keep the inner scene sized to the current presentation (dialog vs card) before recording, so
    // layout matches what we draw.
    syncSceneSize()
    return TaoRecordedSurface(
      attachmentHandle = attachmentHandle,
      directContext = directContext,
      picture = recordSceneToPicture(sceneBundle, widthPx, heightPx, cullRect = popupPictureCullRect(drawBounds)),
      0,
      isAlive = { !disposed },
      pictureOffset = IntOffset(-drawBounds.left, -drawBounds.top),
    )
  }

  /**
   * The disposed flag makes this run only once. The host stops calling recordSurface before
   * disposed is set, and native callbacks are cleared before the scene closes so no event reaches
   * a closed scene.
   */
  override fun close() {
    if (disposed) return
    host.unregisterRenderer(rendererToken)
    host.onLayerClosed(this)
    host.popupScrims.unregister(rendererToken)
    disposed = true

    PopupNativeBridge.nativeUninstallOutsideClickMonitor(panelHandle)
    PopupNativeBridge.nativeSetEventCallback(panelHandle, null)
    // Cancel stray drag/momentum state first, then reset the cursor off this popup's pointer icon.
    scrollRouter.cancel()
    host.setCursor(0)

    sceneBundle.close()
    metalTextureHost = null

    // The GPU context is closed on its own thread while the attachment it uses still exists. The
    // handle is zeroed before detaching so recordSurface rejects it.
    host.runOnRenderThread { directContext.close() }
    val handle = attachmentHandle
    attachmentHandle = 0L
    NativeMetalBridge.nativeDetach(handle)
    PopupNativeBridge.nativeRelease(panelHandle)
  }

  /**
   * Native button 1 maps to Primary, 2 to Secondary, and anything else to no button. Type 1 is
   * Press, 2 is Release, and every other value is treated as Move.
   */
  private inner class PopupEventCallback : PopupNativeBridge.EventCallback {
    override fun onPointerEvent(type: Int, x: Float, y: Float, button: Int, modifiers: Int) {
      val handler = host.exceptionHandler
      try {
        val pointerButton = when (button) {
          1 -> PointerButton.Primary
          2 -> PointerButton.Secondary
          else -> null
        }
        val eventType = when (type) {
          1 -> PointerEventType.Press
          2 -> PointerEventType.Release
          else -> PointerEventType.Move
        }
        // Clear stray drag/momentum before dispatching a new click.
        if (eventType == PointerEventType.Press) scrollRouter.finishPan()
        innerScene.sendPointerEvent(
          eventType = eventType,
          position = scenePosition(x, y),
          type = PointerType.Mouse,
          button = pointerButton,
        )
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        handler?.onException(e) ?: throw e
      }
    }

    /**
     * AppKit wheel deltas and gesture phase become an AWT-style scroll event, which the router
     * applies at the scene position.
     */
    override fun onScroll(x: Float, y: Float, dx: Float, dy: Float, precise: Boolean, gesturePhase: Int) {
      val handler = host.exceptionHandler
      try {
        val awt = appKitWheelToAwtScrollEvent(dx, dy, precise, gesturePhase)
        val position = scenePosition(x, y)
        scrollRouter.onScroll(position.x, position.y, awt)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        handler?.onException(e) ?: throw e
      }
    }

    /**
     * Uses whichever key listeners were set most recently, so later setKeyEventListener calls take
     * effect on the next key.
     */
    override fun onKeyEvent(type: Int, vkCode: Int, codePoint: Int, modifiers: Int) {
      val handler = host.exceptionHandler
      try {
        dispatchNativeKeyEvent(innerScene, type, vkCode, codePoint, modifiers, onPreviewKeyEvent, onKeyEvent)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        handler?.onException(e) ?: throw e
      }
    }
  }

  /**
   * Every outside click is reported as Press whatever the native type. Buttons other than 1 and 2
   * become Tertiary.
   */
  private inner class PopupOutsideListener : PopupNativeBridge.OutsideClickListener {
    override fun onOutsideClick(type: Int, button: Int) {
      val pointerButton = when (button) {
        1 -> PointerButton.Primary
        2 -> PointerButton.Secondary
        else -> PointerButton.Tertiary
      }
      onOutsidePointerEvent?.invoke(PointerEventType.Press, pointerButton)
    }
  }

  /**
   * Magnitude of the negative position used for the panel before its first real frame.
   */
  private companion object {
    const val OFFSCREEN_OFFSET_PX = 100_000
  }
}
