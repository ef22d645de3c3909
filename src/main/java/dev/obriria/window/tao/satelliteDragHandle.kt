/*
 * Records where the handle sits and installs a pointer handler that, once a drag starts, asks the
 * satellite's workspace for a drag session. The origin passed to the workspace depends on whether
 * the satellite is docked at that moment.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import dev.obriria.window.tao.workspace.ScreenDrag
import dev.obriria.window.tao.workspace.ScreenDragPointerHandler

/**
 * Makes this element drag [scope]'s satellite: a docked panel out of its host, a floating window
 * along with the pointer (see [createDragSession]).
 */
@Composable
internal fun Modifier.satelliteDragHandle(scope: SatelliteScope): Modifier {
    // Outside a toolkit window the modifier is returned unchanged and adds no drag.
    val window = LocalTaoWindow.current ?: return this
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val containerSize = LocalWindowInfo.current.containerSize
    // The pointer input restarts only when the window or container size changes, so the start
    // lambda is held as updated state to read the current scope and docked flag at each drag.
    val begin = rememberUpdatedState { host: TaoWindow, pointer: Offset ->
        val origin =
            if (scope.isDocked) SatelliteDragOrigin.DockedPanel(host) else SatelliteDragOrigin.FloatingWindow(host)
        scope.workspace.createDragSession(scope.satellite, origin, pointer) as ScreenDrag?
    }
    // The handler reads these coordinates when a drag begins, so they are refreshed on every
    // layout pass.
    return onGloballyPositioned { coordinates.value = it }
        .pointerInput(window, containerSize, ScreenDragPointerHandler(window, containerSize, coordinates, begin))
}
