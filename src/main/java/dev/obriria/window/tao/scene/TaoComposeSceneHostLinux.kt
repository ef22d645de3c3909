package dev.obriria.window.tao.scene

import java.util.logging.Logger

private const val NATIVE_POINTER_PRESS = 1
private const val NATIVE_SECONDARY_BUTTON = 2
/**
 * GDK modifier bits for buttons 1 to 3: 256, 512 and 1024.
 */
private const val GDK_BUTTON1_MASK = 256
private const val GDK_BUTTON2_MASK = 512
private const val GDK_BUTTON3_MASK = 1024
internal val linuxHostLogger: Logger = Logger.getLogger("dev.obriria.window.tao.scene")
