/*
 * Function object the macOS host installs as its bundle's render overlay. Each call casts the
 * receiver to that host and paints its popup scrims onto the frame's canvas.
 */
package dev.obriria.window.tao.scene

import kotlin.jvm.internal.FunctionReferenceImpl

import org.jetbrains.skia.Canvas

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class TaoComposeSceneHostPaintPopupScrims(
    receiver: Any,
) :
    FunctionReferenceImpl(
        1,
        receiver,
        TaoComposeSceneHost::class.java,
        "paintPopupScrims",
        "paintPopupScrims(Lorg/jetbrains/skia/Canvas;)V",
        0,
    ),
    Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) = (receiver as TaoComposeSceneHost).paintPopupScrims(canvas)
}
