/*
 * Runs a block with the EGL context current, but only while the owner still holds this attachment
 * and context; otherwise it returns null without running the block.
 */
package dev.obriria.window.tao.scene

import org.jetbrains.skia.DirectContext

class TaoComposeSceneHostLinuxGpuHost(
  ctx: DirectContext,
  private val owner: TaoComposeSceneHostLinux,
  private val ownAttachment: Long,
) : TaoGlTextureHost {
  override val directContext: DirectContext = ctx

  override fun <T> withContextCurrent(block: () -> T): T? =
    if (owner.attachmentHandle == ownAttachment && directContext === owner.directContext) {
      withEglContextCurrent(ownAttachment, block)
    } else null
}
