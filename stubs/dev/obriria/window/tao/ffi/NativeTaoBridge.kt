// Stand-in for the native windowing system behind the tao bridge (the real library is the host's
// window manager, compositor and GPU, which cannot be had here). Windows live in memory; an event
// loop runs on the thread that starts it; input comes in through the send* members, from tests or,
// when a display is there, from an undecorated AWT frame that mirrors each visible window.
package dev.obriria.window.tao.ffi

import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object NativeTaoBridge {
    /** Window events, delivered on the event loop's thread. */
    interface EventCallback {
        fun onResized(widthPx: Int, heightPx: Int) {}
        fun onMoved(xPx: Int, yPx: Int) {}
        fun onCloseRequested() {}
        fun onFocusChanged(focused: Boolean) {}
        fun onPointer(type: Int, xPx: Float, yPx: Float, button: Int, modifiers: Int) {}
        fun onWheel(xPx: Float, yPx: Float, dx: Float, dy: Float, modifiers: Int) {}
        fun onKey(type: Int, vkCode: Int, codePoint: Int, modifiers: Int) {}
        fun onRedraw() {}
    }

    /** One monitor: bounds and work area in physical px, scale as milli. */
    data class Monitor(val id: String, val bounds: IntArray, val workArea: IntArray, val scaleMilli: Int, val primary: Boolean)

    const val FLAG_RESIZABLE = 1
    const val FLAG_MINIMIZABLE = 2
    const val FLAG_MAXIMIZABLE = 4
    const val FLAG_DECORATED = 8
    const val FLAG_ALWAYS_ON_TOP = 16
    const val FLAG_ALWAYS_ON_BOTTOM = 32
    const val FLAG_TRANSPARENT = 64
    const val FLAG_FOCUSABLE = 128
    const val FLAG_ENABLED = 256
    const val FLAG_DIALOG = 512
    const val FLAG_CLICK_THROUGH = 1024
    const val FLAG_ALL_WORKSPACES = 2048
    const val FLAG_FORCE_X11 = 4096

    /** A create position that leaves the placing to the window system. */
    const val DEFAULT_POSITION = Int.MIN_VALUE

    internal class NativeWindow(val handle: Long, var title: String, val bounds: IntArray, var flags: Int) {
        var visible = false
        var minimized = false
        var maximized = false
        var fullscreen = false
        var restore: IntArray? = null
        var minSize = intArrayOf(0, 0)
        var maxSize = intArrayOf(0, 0)
        var owner = 0L
        var destroyWithOwner = false
        var cursor = 0
        var imeDocument: String? = null
        var imeCursorRect: FloatArray? = null
        var imeAllowed = false
        var icon: IntArray? = null
        var callback: EventCallback? = null
        var frame: IntArray? = null
        var frameSize = intArrayOf(0, 0)
        var redrawPending = false
        var mirror: Any? = null
    }

    private val windows = ConcurrentHashMap<Long, NativeWindow>()
    private val nextHandle = AtomicLong(1)
    private val queue = LinkedBlockingQueue<Runnable>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "tao-timer").apply { isDaemon = true } }
    @Volatile private var running = false
    @Volatile private var monitorsOverride: List<Monitor>? = null

    // ---- event loop ----

    /** Runs the loop on the calling thread until [nativeExitEventLoop]; [onStart] runs first on it. */
    fun nativeRunEventLoop(onStart: Runnable) {
        running = true
        queue.clear()
        queue.add(onStart)
        try {
            while (running) {
                val task = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                task.run()
            }
        } finally {
            running = false
            windows.keys.toList().forEach(::nativeDestroyWindow)
        }
    }

    fun nativePost(task: Runnable) {
        queue.add(task)
    }

    fun nativeExitEventLoop() {
        nativePost { running = false }
    }

    // ---- windows ----

    fun nativeCreateWindow(title: String, xPx: Int, yPx: Int, widthPx: Int, heightPx: Int, flags: Int): Long {
        val handle = nextHandle.getAndIncrement()
        // The window system cascades windows whose position is left to it.
        val cascade = 64 + 32 * (windows.size % 8)
        val x = if (xPx == DEFAULT_POSITION) cascade else xPx
        val y = if (yPx == DEFAULT_POSITION) cascade else yPx
        windows[handle] = NativeWindow(handle, title, intArrayOf(x, y, widthPx.coerceAtLeast(1), heightPx.coerceAtLeast(1)), flags)
        return handle
    }

    fun nativeDestroyWindow(handle: Long) {
        val w = windows.remove(handle) ?: return
        NativeTaoMirror.close(w)
        // A dialog that asked to be destroyed with its owner goes with it.
        windows.values.filter { it.owner == handle && it.destroyWithOwner }.forEach { nativeDestroyWindow(it.handle) }
    }

    fun nativeIsAlive(handle: Long): Boolean = windows.containsKey(handle)

    fun nativeSetEventCallback(handle: Long, callback: EventCallback?) {
        windows[handle]?.callback = callback
    }

    fun nativeSetTitle(handle: Long, title: String) {
        val w = windows[handle] ?: return
        w.title = title
        NativeTaoMirror.update(w)
    }

    /** The window's icon as ARGB pixels, [width] wide; null clears it. */
    fun nativeSetIcon(handle: Long, argb: IntArray?, width: Int) {
        windows[handle]?.icon = argb
    }

    fun nativeTitle(handle: Long): String? = windows[handle]?.title

    fun nativeSetVisible(handle: Long, visible: Boolean) {
        val w = windows[handle] ?: return
        if (w.visible == visible) return
        w.visible = visible
        NativeTaoMirror.update(w)
        if (visible) nativeRequestRedraw(handle)
    }

    fun nativeIsVisible(handle: Long): Boolean = windows[handle]?.visible ?: false

    fun nativeSetFlags(handle: Long, flags: Int) {
        val w = windows[handle] ?: return
        w.flags = flags
        NativeTaoMirror.update(w)
    }

    fun nativeFlags(handle: Long): Int = windows[handle]?.flags ?: 0

    /** Outer bounds as `[x, y, width, height]` in physical px, or null for an unknown window. */
    fun nativeOuterBounds(handle: Long): LongArray? =
        windows[handle]?.bounds?.let { b -> LongArray(4) { b[it].toLong() } }

    fun nativeSetOuterPosition(handle: Long, xPx: Int, yPx: Int) {
        val w = windows[handle] ?: return
        setBounds(w, xPx, yPx, w.bounds[2], w.bounds[3])
    }

    fun nativeSetSize(handle: Long, widthPx: Int, heightPx: Int) {
        val w = windows[handle] ?: return
        setBounds(w, w.bounds[0], w.bounds[1], widthPx, heightPx)
    }

    /** Minimum and maximum size in px; 0 leaves that side free. */
    fun nativeSetMinSize(handle: Long, widthPx: Int, heightPx: Int) {
        val w = windows[handle] ?: return
        w.minSize = intArrayOf(widthPx, heightPx)
        setBounds(w, w.bounds[0], w.bounds[1], w.bounds[2], w.bounds[3])
    }

    fun nativeSetMaxSize(handle: Long, widthPx: Int, heightPx: Int) {
        val w = windows[handle] ?: return
        w.maxSize = intArrayOf(widthPx, heightPx)
        setBounds(w, w.bounds[0], w.bounds[1], w.bounds[2], w.bounds[3])
    }

    fun nativeSetMinimized(handle: Long, minimized: Boolean) {
        val w = windows[handle] ?: return
        if (w.minimized == minimized) return
        w.minimized = minimized
        NativeTaoMirror.update(w)
        deliver(w) { it.onResized(w.bounds[2], w.bounds[3]) }
    }

    fun nativeIsMinimized(handle: Long): Boolean = windows[handle]?.minimized ?: false

    /** Maximized fills the monitor's work area; restoring brings back the bounds it had. */
    fun nativeSetMaximized(handle: Long, maximized: Boolean) {
        val w = windows[handle] ?: return
        if (w.maximized == maximized) return
        place(w, maximized) { it.workArea }
        w.maximized = maximized
    }

    fun nativeIsMaximized(handle: Long): Boolean = windows[handle]?.maximized ?: false

    /** Fullscreen fills the whole monitor. */
    fun nativeSetFullscreen(handle: Long, fullscreen: Boolean) {
        val w = windows[handle] ?: return
        if (w.fullscreen == fullscreen) return
        place(w, fullscreen) { it.bounds }
        w.fullscreen = fullscreen
    }

    fun nativeIsFullscreen(handle: Long): Boolean = windows[handle]?.fullscreen ?: false

    private fun place(w: NativeWindow, on: Boolean, area: (Monitor) -> IntArray) {
        if (on) {
            if (w.restore == null) w.restore = w.bounds.copyOf()
            val a = area(monitorOf(w))
            forceBounds(w, a[0], a[1], a[2], a[3])
        } else {
            val r = w.restore
            val stillPlaced = (w.maximized && w.fullscreen)
            if (r != null && !stillPlaced) {
                w.restore = null
                forceBounds(w, r[0], r[1], r[2], r[3])
            }
        }
    }

    /** Scale of the monitor the window is on, as milli (1000 = 1.0). */
    fun nativeScaleFactor(handle: Long): Int = windows[handle]?.let { monitorOf(it).scaleMilli } ?: 1000

    fun nativeCanPlaceOnScreen(handle: Long): Boolean = windows.containsKey(handle)

    fun nativeLinuxSetDialogOwner(child: Long, owner: Long, destroyWithOwner: Boolean) {
        val w = windows[child] ?: return
        w.owner = owner
        w.destroyWithOwner = owner != 0L && destroyWithOwner
    }

    fun nativeOwner(handle: Long): Long = windows[handle]?.owner ?: 0L

    fun nativeFocus(handle: Long) {
        if ((windows[handle]?.flags ?: 0) and FLAG_FOCUSABLE == 0) return
        windows.values.forEach { w -> if (w.handle != handle) deliver(w) { it.onFocusChanged(false) } }
        windows[handle]?.let { w -> deliver(w) { it.onFocusChanged(true) } }
    }

    // Windows and macOS views do not exist here.
    fun nativeHwndHandle(handle: Long): Long = 0L

    fun nativeNsViewHandle(handle: Long): Long = 0L

    fun setCursorIcon(handle: Long, code: Int) {
        val w = windows[handle] ?: return
        w.cursor = code
        NativeTaoMirror.update(w)
    }

    // ---- IME ----

    /** Whether the window takes IME input (a text field has focus). */
    fun nativeSetImeAllowed(handle: Long, allowed: Boolean) {
        windows[handle]?.imeAllowed = allowed
    }

    fun nativeActivateInputContext(handle: Long): Long = handle

    fun nativeDeactivateInputContext(handle: Long, token: Long) {}

    fun nativeSetImeCursorRect(handle: Long, x: Float, y: Float, width: Float, height: Float) {
        windows[handle]?.imeCursorRect = floatArrayOf(x, y, width, height)
    }

    fun nativeImeCursorRect(handle: Long): FloatArray? = windows[handle]?.imeCursorRect

    fun nativeSetImeDocument(handle: Long, text: String, offset: Long, selStart: Long, selEnd: Long) {
        windows[handle]?.imeDocument = "$offset:$selStart:$selEnd:$text"
    }

    /** The IME document as `offset:selStart:selEnd:text`, or null before any. */
    fun nativeImeDocument(handle: Long): String? = windows[handle]?.imeDocument

    // ---- frames ----

    /** Asks for a redraw event; events are spaced at least a 60 Hz frame apart. */
    fun nativeRequestRedraw(handle: Long) {
        val w = windows[handle] ?: return
        if (w.redrawPending) return
        w.redrawPending = true
        timer.schedule({ nativePost { w.redrawPending = false; deliverNow(w) { it.onRedraw() } } }, 16, TimeUnit.MILLISECONDS)
    }

    /** Stores the window's last frame (ARGB pixels, row by row). */
    fun nativePresent(handle: Long, widthPx: Int, heightPx: Int, argb: IntArray) {
        val w = windows[handle] ?: return
        w.frame = argb
        w.frameSize = intArrayOf(widthPx, heightPx)
        NativeTaoMirror.frame(w)
    }

    fun nativeLastFrame(handle: Long): IntArray? = windows[handle]?.frame

    // ---- monitors ----

    fun nativeMonitors(): List<Monitor> = monitorsOverride ?: systemMonitors()

    /** Replaces the monitor list (null goes back to the machine's). */
    fun setMonitors(monitors: List<Monitor>?) {
        monitorsOverride = monitors
    }

    private fun systemMonitors(): List<Monitor> {
        if (GraphicsEnvironment.isHeadless()) {
            return listOf(Monitor("0", intArrayOf(0, 0, 1920, 1080), intArrayOf(0, 0, 1920, 1080), 1000, true))
        }
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        return env.screenDevices.mapIndexed { i, d ->
            val b = d.defaultConfiguration.bounds
            val r = intArrayOf(b.x, b.y, b.width, b.height)
            Monitor(i.toString(), r, r.copyOf(), 1000, d == env.defaultScreenDevice)
        }
    }

    private fun monitorOf(w: NativeWindow): Monitor {
        val list = nativeMonitors()
        val cx = w.bounds[0] + w.bounds[2] / 2
        val cy = w.bounds[1] + w.bounds[3] / 2
        return list.firstOrNull { m -> cx >= m.bounds[0] && cy >= m.bounds[1] && cx < m.bounds[0] + m.bounds[2] && cy < m.bounds[1] + m.bounds[3] }
            ?: list.firstOrNull { it.primary } ?: list.first()
    }

    // ---- input side: what a user's device does, from tests or the mirror ----

    fun sendPointer(handle: Long, type: Int, xPx: Float, yPx: Float, button: Int, modifiers: Int) =
        post(handle) { it.onPointer(type, xPx, yPx, button, modifiers) }

    fun sendWheel(handle: Long, xPx: Float, yPx: Float, dx: Float, dy: Float, modifiers: Int) =
        post(handle) { it.onWheel(xPx, yPx, dx, dy, modifiers) }

    fun sendKey(handle: Long, type: Int, vkCode: Int, codePoint: Int, modifiers: Int) =
        post(handle) { it.onKey(type, vkCode, codePoint, modifiers) }

    fun sendCloseRequest(handle: Long) = post(handle) { it.onCloseRequested() }

    /** The user moving or resizing the window by its frame. */
    fun sendMoveResize(handle: Long, xPx: Int, yPx: Int, widthPx: Int, heightPx: Int) {
        nativePost { windows[handle]?.let { setBounds(it, xPx, yPx, widthPx, heightPx) } }
    }

    // A disabled window takes no input, as on a desktop.
    private fun post(handle: Long, event: (EventCallback) -> Unit) {
        nativePost { windows[handle]?.takeIf { it.flags and FLAG_ENABLED != 0 }?.let { w -> deliverNow(w, event) } }
    }

    // ---- internals ----

    private fun setBounds(w: NativeWindow, x: Int, y: Int, width: Int, height: Int) {
        var nw = width.coerceAtLeast(maxOf(1, w.minSize[0]))
        var nh = height.coerceAtLeast(maxOf(1, w.minSize[1]))
        if (w.maxSize[0] > 0) nw = nw.coerceAtMost(maxOf(w.maxSize[0], w.minSize[0]))
        if (w.maxSize[1] > 0) nh = nh.coerceAtMost(maxOf(w.maxSize[1], w.minSize[1]))
        forceBounds(w, x, y, nw, nh)
    }

    private fun forceBounds(w: NativeWindow, x: Int, y: Int, width: Int, height: Int) {
        val b = w.bounds
        val moved = b[0] != x || b[1] != y
        val resized = b[2] != width || b[3] != height
        b[0] = x; b[1] = y; b[2] = width; b[3] = height
        NativeTaoMirror.update(w)
        if (moved) deliver(w) { it.onMoved(x, y) }
        if (resized) deliver(w) { it.onResized(width, height) }
    }

    private fun deliver(w: NativeWindow, event: (EventCallback) -> Unit) = nativePost { deliverNow(w, event) }

    private fun deliverNow(w: NativeWindow, event: (EventCallback) -> Unit) {
        if (windows.containsKey(w.handle)) w.callback?.let(event)
    }
}
