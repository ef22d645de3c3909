/*
 * Function object the Linux host stores as the window's content snapshot. Invoking it with a
 * rectangle, or with null for the whole content, calls snapshotContent on that host and returns
 * its image or null.
 */
package dev.obriria.window.tao.scene

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntRect

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class TaoComposeSceneHostLinuxSnapshot(
    receiver: Any,
) :
    FunctionReferenceImpl(
        1,
        receiver,
        TaoComposeSceneHostLinux::class.java,
        "snapshotContent",
        "snapshotContent(Landroidx/compose/ui/unit/IntRect;)Landroidx/compose/ui/graphics/ImageBitmap;",
        0,
    ),
    Function1<IntRect?, ImageBitmap?> {
    override fun invoke(rect: IntRect?): ImageBitmap? = (receiver as TaoComposeSceneHostLinux).snapshotContent(rect)
}
