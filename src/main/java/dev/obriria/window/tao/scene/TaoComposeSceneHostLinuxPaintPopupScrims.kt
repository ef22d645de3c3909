/*
 * Function object that forwards a canvas to paintPopupScrims on the host it was made with. The
 * Linux host installs it as its bundle's render overlay, so scrims paint over each frame.
 */
package dev.obriria.window.tao.scene

import kotlin.jvm.internal.FunctionReferenceImpl

import org.jetbrains.skia.Canvas

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class TaoComposeSceneHostLinuxPaintPopupScrims(
    receiver: Any,
) :
    FunctionReferenceImpl(
        1,
        receiver,
        TaoComposeSceneHostLinux::class.java,
        "paintPopupScrims",
        "paintPopupScrims(Lorg/jetbrains/skia/Canvas;)V",
        0,
    ),
    Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) = (receiver as TaoComposeSceneHostLinux).paintPopupScrims(canvas)
}
