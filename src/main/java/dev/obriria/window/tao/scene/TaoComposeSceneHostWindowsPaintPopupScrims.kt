/*
 * Function object the Windows host installs as its bundle's render overlay. Each call paints that
 * host's popup scrims onto the frame's canvas and fails on any other receiver.
 */
package dev.obriria.window.tao.scene

import kotlin.jvm.internal.FunctionReferenceImpl

import org.jetbrains.skia.Canvas

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class TaoComposeSceneHostWindowsPaintPopupScrims(
    receiver: Any,
) :
    FunctionReferenceImpl(
        1,
        receiver,
        TaoComposeSceneHostWindows::class.java,
        "paintPopupScrims",
        "paintPopupScrims(Lorg/jetbrains/skia/Canvas;)V",
        0,
    ),
    Function1<Canvas, Unit> {
    override fun invoke(canvas: Canvas) = (receiver as TaoComposeSceneHostWindows).paintPopupScrims(canvas)
}
