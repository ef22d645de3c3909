package dev.obriria.window.tao.render

/** One Metal drawable handed out for a frame: its size, its texture and the drawable to present. */
class MetalFrame(
    val widthPx: Int,
    val heightPx: Int,
    val texturePtr: Long,
    val drawablePtr: Long,
)
