/*
 * Adapts the Windows host's launchWindowsOutboundDrag to the drag-and-drop manager's outbound
 * launcher and makes launchers compare by function delegate. Two launchers are equal when both are
 * function adapters whose delegates match the host-and-method reference built in
 * getFunctionDelegate.
 */
package dev.obriria.window.tao.scene

import androidx.compose.ui.draganddrop.DragAndDropTransferAction

import dev.obriria.window.tao.dnd.TaoDragAndDropManager

import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TaoComposeSceneHostWindowsDndLauncher(
    private val host: TaoComposeSceneHostWindows,
) : TaoDragAndDropManager.OutboundLauncher, FunctionAdapter {
    override fun launch(
        request: TaoDragAndDropManager.OutboundRequest,
        onAction: (DragAndDropTransferAction?) -> Unit,
    ): Boolean =
        host.launchWindowsOutboundDrag(request, onAction)

    override fun getFunctionDelegate(): Function<*> = FunctionReferenceImpl(2, host, TaoComposeSceneHostWindows::class.java, "launchWindowsOutboundDrag", "launchWindowsOutboundDrag(Ldev/obriria/window/tao/dnd/TaoDragAndDropManager\$OutboundRequest;Lkotlin/jvm/functions/Function1;)Z", 0)

    /**
     * A launcher that is not also a FunctionAdapter is never equal to this one.
     */
    override fun equals(other: Any?): Boolean = when {
        other !is TaoDragAndDropManager.OutboundLauncher -> false
        other !is FunctionAdapter -> false
        else -> getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
