package dev.obriria.window.tao.scene

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.LocalFocusManager
import dev.obriria.window.WindowAppearanceMode
import dev.obriria.window.tao.AppearanceWatcher
import dev.obriria.window.tao.LocalRequestedTitleBarHeight
import dev.obriria.window.tao.LocalTaoNativeViewHost
import dev.obriria.window.tao.LocalWindowClearColorLayers
import dev.obriria.window.tao.TaoWindow
import dev.obriria.window.tao.TitleBarHeightWatcher
import dev.obriria.window.tao.dnd.TaoDragAndDropManager
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.ffi.NativeTaoWindowsDecoBridge
import java.awt.datatransfer.Transferable
import kotlin.math.abs

private const val NATIVE_POINTER_PRESS = 1

private const val NATIVE_SECONDARY_BUTTON = 2

private const val NATIVE_MIDDLE_BUTTON = 3

private const val WIN32_LBUTTON_BIT = 1

private const val WIN32_RBUTTON_BIT = 2

private const val WIN32_MBUTTON_BIT = 4

/**
 * 500,000,000 ns, which is 0.5 s, for overlay echo matching, with 2 px of position slack.
 */
private const val OVERLAY_ECHO_WINDOW_NANOS = 500_000_000L

private const val OVERLAY_ECHO_SLACK_PX = 2.0f

/**
 * Hosts a window's Compose content on Windows: frames are drawn and presented as on Linux; the host
 * adds the chrome's appearance and caption height, native child views ([TaoNativeViewHost]) over
 * which the pointer input is forwarded to them, and drags out of the application through OLE. The
 * toolkit reports no held buttons on Windows, so the host keeps them (the WIN32_* bits).
 */
class TaoComposeSceneHostWindows internal constructor(
    window: TaoWindow,
    windowInfo: TaoWindowInfo,
    transparent: Boolean,
    onPreviewKeyEvent: () -> ((KeyEvent) -> Boolean)?,
    onKeyEvent: () -> ((KeyEvent) -> Boolean)?,
) : TaoComposeSceneHostLinux(window, windowInfo, transparent, onPreviewKeyEvent, onKeyEvent) {
    /** How the chrome's light or dark is chosen. */
    internal val appearanceOverride = mutableStateOf(WindowAppearanceMode.Auto)

    internal val nativeViewBlending = TaoNativeViewBlending(window.nativeHandle)
    internal var attachedNativeViewCount = 0

    /** Buttons whose press went on to a native view and whose release has not come yet. */
    internal val forwardedNativeButtons = mutableSetOf<PointerButton>()
    internal var capturedFocusManager: FocusManager? = null

    /** Set while a forwarded event is in the native view, which may send events back meanwhile. */
    internal var nativePointerRedispatchInFlight = false

    /** Set when the pointer event being handled went on to a native view. */
    internal var nativePointerDispatchedThisEvent = false

    internal val nativeViewHost = TaoComposeSceneHostWindowsNativeViewHost(window.nativeHandle, this)
    private var heldButtons = 0
    private var echoType = 0
    private var echoXPx = 0f
    private var echoYPx = 0f
    private var echoAtNanos = 0L

    init {
        bundle.setRenderOverlay(TaoComposeSceneHostWindowsPaintPopupScrims(this))
        dragAndDropManager.outboundLauncher = TaoComposeSceneHostWindowsDndLauncher(this)
    }

    override fun createPlatformContext(transparent: Boolean): TaoPlatformContextBase = WindowsTaoPlatformContext(
        windowHandle = window.handle,
        topInsetPx = { 0 },
        scaleProvider = { window.scaleFactor },
        windowInfo = windowInfo,
        dragAndDropManager = dragAndDropManager,
        textToolbar = NoTextToolbar,
        onInputSession = { NativeTaoBridge.nativeSetImeAllowed(window.handle, it != null) },
        isWindowTransparent = transparent,
    )

    override fun onPointer(type: Int, xPx: Float, yPx: Float, button: Int, modifiers: Int) {
        // What a native view sends back while, or shortly after, it takes a forwarded event is not
        // the user's input.
        if (nativePointerRedispatchInFlight || isOverlayEcho(type, xPx, yPx)) return
        nativePointerDispatchedThisEvent = false
        send(type, xPx, yPx, button, modifiers)
        if (type == 2) forwardedNativeButtons -= pointerButton(button)
        if (nativePointerDispatchedThisEvent) {
            echoType = type
            echoXPx = xPx
            echoYPx = yPx
            echoAtNanos = System.nanoTime()
        } else {
            // An event that no native view took while presses forwarded to one are still held:
            // that view is gone with their releases, which the scene gets now.
            for (b in forwardedNativeButtons.toList()) {
                forwardedNativeButtons -= b
                send(2, xPx, yPx, nativeButton(b), modifiers)
            }
        }
    }

    // A wheel forwarded to a native view comes back while the forward is in flight; drop it.
    override fun onWheel(xPx: Float, yPx: Float, dx: Float, dy: Float, modifiers: Int) {
        if (!nativePointerRedispatchInFlight) super.onWheel(xPx, yPx, dx, dy, modifiers)
    }

    // Sends the event on with the buttons held before it, as the shared pointer path reads them.
    private fun send(type: Int, xPx: Float, yPx: Float, button: Int, modifiers: Int) {
        val held = heldButtons
        val bit = nativeButtonBit(button)
        if (type == NATIVE_POINTER_PRESS) heldButtons = heldButtons or bit
        if (type == 2) heldButtons = heldButtons and bit.inv()
        val masks = (if (held and WIN32_LBUTTON_BIT != 0) GDK_BUTTON1_MASK else 0) or
            (if (held and WIN32_MBUTTON_BIT != 0) GDK_BUTTON2_MASK else 0) or
            (if (held and WIN32_RBUTTON_BIT != 0) GDK_BUTTON3_MASK else 0)
        super.onPointer(type, xPx, yPx, button, modifiers or masks)
    }

    private fun nativeButtonBit(button: Int) = when (button) {
        NATIVE_SECONDARY_BUTTON -> WIN32_RBUTTON_BIT
        NATIVE_MIDDLE_BUTTON -> WIN32_MBUTTON_BIT
        else -> WIN32_LBUTTON_BIT
    }

    private fun pointerButton(button: Int) = when (button) {
        NATIVE_SECONDARY_BUTTON -> PointerButton.Secondary
        NATIVE_MIDDLE_BUTTON -> PointerButton.Tertiary
        else -> PointerButton.Primary
    }

    private fun nativeButton(button: PointerButton) = when (button) {
        PointerButton.Secondary -> NATIVE_SECONDARY_BUTTON
        PointerButton.Tertiary -> NATIVE_MIDDLE_BUTTON
        else -> 1
    }

    // The window gets an event that went on to a native view once more from that view: the same
    // type at the same place, soon after.
    private fun isOverlayEcho(type: Int, xPx: Float, yPx: Float): Boolean {
        val echo = echoAtNanos != 0L && System.nanoTime() - echoAtNanos < OVERLAY_ECHO_WINDOW_NANOS &&
            type == echoType && abs(xPx - echoXPx) <= OVERLAY_ECHO_SLACK_PX && abs(yPx - echoYPx) <= OVERLAY_ECHO_SLACK_PX
        if (echo) echoAtNanos = 0L
        return echo
    }

    /**
     * Hands [request] to OLE's drag and drop, whose modal loop runs until the drop, and reports its
     * effect; false where OLE cannot be reached, and the transfer stays in the application.
     */
    internal fun launchWindowsOutboundDrag(
        request: TaoDragAndDropManager.OutboundRequest,
        onAction: (DragAndDropTransferAction?) -> Unit,
    ): Boolean {
        val hwnd = window.nativeHandle
        // Compose's desktop transferables wrap an AWT one, behind an accessor internal to Compose.
        val data = request.transferData.transferable
        val transferable = runCatching { data.javaClass.getMethod("toAwtTransferable").invoke(data) as Transferable }
            .getOrNull()
        if (hwnd == 0L || transferable == null || !NativeTaoWindowsDecoBridge.isLoaded()) return false
        val allowed = request.transferData.supportedActions.sumOf(::oleEffect)
        val effect = NativeTaoWindowsDecoBridge.nativeDoDragDrop(hwnd, transferable, allowed)
        onAction(OLE_ACTIONS.firstOrNull { effect and oleEffect(it) != 0 })
        return true
    }

    /**
     * The window's content with what Windows adds: its native views and clear colour, the chrome's
     * appearance and the caption's height.
     */
    @Composable
    internal fun Content(content: @Composable () -> Unit) {
        val focusManager = LocalFocusManager.current
        SideEffect { capturedFocusManager = focusManager }
        val titleBarHeight = LocalRequestedTitleBarHeight.current
        LaunchedEffect(Unit) {
            AppearanceWatcher(this@TaoComposeSceneHostWindows, appearanceOverride, window).invoke(this)
        }
        LaunchedEffect(titleBarHeight) { TitleBarHeightWatcher(titleBarHeight, window).invoke(this) }
        CompositionLocalProvider(
            LocalTaoNativeViewHost provides nativeViewHost,
            LocalWindowClearColorLayers provides clearColorLayers,
            content = content,
        )
    }

    private companion object {
        // In the order of OLE's DROPEFFECT bits.
        val OLE_ACTIONS = listOf(DragAndDropTransferAction.Copy, DragAndDropTransferAction.Move, DragAndDropTransferAction.Link)

        fun oleEffect(action: DragAndDropTransferAction): Int = 1 shl OLE_ACTIONS.indexOf(action)
    }
}
