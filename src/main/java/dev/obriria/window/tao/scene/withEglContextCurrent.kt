package dev.obriria.window.tao.scene

/**
 * Runs [block] with the EGL context of [attachment] current. There is no EGL here: windows draw
 * into raster surfaces and no attachment is made, so no context can be made current and this
 * gives null without running [block].
 */
internal fun <T> withEglContextCurrent(attachment: Long, block: () -> T): T? = null
