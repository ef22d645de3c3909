// Part of the NativeTaoBridge stand-in: when a display is there, each visible window is mirrored
// in an undecorated AWT frame at its bounds that shows its last frame and sends pointer, wheel, key
// and close input back through the bridge's input side. Headless, it does nothing.
package dev.obriria.window.tao.ffi

import java.awt.Cursor
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities

internal object NativeTaoMirror {
    private val enabled = !GraphicsEnvironment.isHeadless()
    private const val BUTTONS_DOWN = InputEvent.BUTTON1_DOWN_MASK or InputEvent.BUTTON2_DOWN_MASK or InputEvent.BUTTON3_DOWN_MASK

    private class Mirror(val handle: Long) : JFrame() {
        @Volatile var image: BufferedImage? = null
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                image?.let { g.drawImage(it, 0, 0, null) }
            }
        }

        init {
            isUndecorated = true
            defaultCloseOperation = DO_NOTHING_ON_CLOSE
            contentPane = panel
            focusTraversalKeysEnabled = false
            addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) = NativeTaoBridge.sendCloseRequest(handle)
                override fun windowActivated(e: WindowEvent) = NativeTaoBridge.nativePost { NativeTaoBridge.nativeFocus(handle) }
            })
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) = pointer(e, 1)
                override fun mouseReleased(e: MouseEvent) = pointer(e, 2)
                override fun mouseMoved(e: MouseEvent) = pointer(e, 3)
                override fun mouseDragged(e: MouseEvent) = pointer(e, 3)
                // Leaving the frame moves the pointer outside the window, which ends its hovers. While a button
                // is held only the window that took the press follows the pointer, as a native window system does.
                override fun mouseExited(e: MouseEvent) {
                    if (e.modifiersEx and BUTTONS_DOWN == 0) pointer(e, 3)
                }
                override fun mouseWheelMoved(e: MouseWheelEvent) =
                    NativeTaoBridge.sendWheel(handle, e.x.toFloat(), e.y.toFloat(), 0f, e.preciseWheelRotation.toFloat(), gdkModifiers(e))
            }
            panel.addMouseListener(mouse)
            panel.addMouseMotionListener(mouse)
            panel.addMouseWheelListener(mouse)
            addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) = key(e, 1)
                override fun keyReleased(e: KeyEvent) = key(e, 2)
            })
        }

        fun pointer(e: MouseEvent, type: Int) {
            val button = when (e.button) {
                MouseEvent.BUTTON1 -> 1
                MouseEvent.BUTTON3 -> 2
                MouseEvent.BUTTON2 -> 3
                else -> 0
            }
            NativeTaoBridge.sendPointer(handle, type, e.x.toFloat(), e.y.toFloat(), button, gdkModifiers(e))
        }

        fun key(e: KeyEvent, type: Int) {
            val ch = e.keyChar
            val codePoint = if (ch == KeyEvent.CHAR_UNDEFINED || ch.isISOControl()) 0 else ch.code
            NativeTaoBridge.sendKey(handle, type, e.keyCode, codePoint, gdkModifiers(e))
        }
    }

    // GDK modifier bits: shift 1, control 4, alt 8, meta 1 shl 28, buttons 256/512/1024.
    private fun gdkModifiers(e: InputEvent): Int {
        val m = e.modifiersEx
        var r = 0
        if (m and InputEvent.SHIFT_DOWN_MASK != 0) r = r or 1
        if (m and InputEvent.CTRL_DOWN_MASK != 0) r = r or 4
        if (m and InputEvent.ALT_DOWN_MASK != 0) r = r or 8
        if (m and InputEvent.META_DOWN_MASK != 0) r = r or (1 shl 28)
        if (m and InputEvent.BUTTON1_DOWN_MASK != 0) r = r or 256
        if (m and InputEvent.BUTTON2_DOWN_MASK != 0) r = r or 512
        if (m and InputEvent.BUTTON3_DOWN_MASK != 0) r = r or 1024
        return r
    }

    fun update(w: NativeTaoBridge.NativeWindow) {
        if (!enabled) return
        val b = w.bounds.copyOf()
        val visible = w.visible && !w.minimized
        val title = w.title
        val onTop = w.flags and NativeTaoBridge.FLAG_ALWAYS_ON_TOP != 0
        val cursor = w.cursor
        SwingUtilities.invokeLater {
            var m = w.mirror as Mirror?
            if (m == null && visible) {
                m = Mirror(w.handle)
                w.mirror = m
            }
            if (m == null) return@invokeLater
            m.title = title
            m.isAlwaysOnTop = onTop
            m.setBounds(b[0], b[1], b[2], b[3])
            m.cursor = Cursor.getPredefinedCursor(awtCursor(cursor))
            if (m.isVisible != visible) m.isVisible = visible
        }
    }

    private fun awtCursor(code: Int): Int = when (code) {
        1 -> Cursor.TEXT_CURSOR
        2 -> Cursor.HAND_CURSOR
        3 -> Cursor.CROSSHAIR_CURSOR
        4, 8 -> Cursor.WAIT_CURSOR
        5, 13, 14 -> Cursor.MOVE_CURSOR
        9 -> Cursor.E_RESIZE_CURSOR
        10 -> Cursor.N_RESIZE_CURSOR
        else -> Cursor.DEFAULT_CURSOR
    }

    fun frame(w: NativeTaoBridge.NativeWindow) {
        if (!enabled) return
        val pixels = w.frame ?: return
        val (width, height) = w.frameSize
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        SwingUtilities.invokeLater {
            val m = w.mirror as Mirror? ?: return@invokeLater
            m.image = image
            m.panel.repaint()
        }
    }

    fun close(w: NativeTaoBridge.NativeWindow) {
        if (!enabled) return
        SwingUtilities.invokeLater { (w.mirror as Mirror?)?.dispose() }
    }
}
