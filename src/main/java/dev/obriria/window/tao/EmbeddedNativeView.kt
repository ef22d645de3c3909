/*
 * Places a native view inside a Compose layout by driving the native-view host from
 * LocalTaoNativeViewHost. Without a host it draws an empty box and only keeps a dispose effect for
 * the view. With a host it attaches the view's handle under a region token, sends the corner
 * radius after each recomposition, sends the frame rect after each layout pass, and forwards the
 * pointer events over its box to the host.
 */
package dev.obriria.window.tao

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Shows [view] in the window where this is laid out, with corners rounded by [cornerRadius], and
 * forwards the pointer input over it to the view. Where the window embeds no native views the view
 * is only disposed when this leaves.
 */
@Composable
fun EmbeddedNativeView(view: NucleusPlatformView, modifier: Modifier = Modifier, cornerRadius: Dp = 0.dp) {
    val host = LocalTaoNativeViewHost.current
    if (host == null) {
        DisposableEffect(view) { EmbeddedNativeViewDisposeEffect(view) }
        Box(modifier)
        return
    }
    // A fresh object per view, compared by identity, ties the attach and setFrame calls to this
    // composable instance.
    val regionToken = remember(view) { Any() }
    DisposableEffect(host, view) {
        host.attach(view.handle, regionToken)
        EmbeddedNativeViewHostDisposeEffect(host, view.handle, regionToken, view)
    }
    // The radius is converted to pixels with the current density, matching the pixel frame passed
    // to setFrame.
    val radiusPx = with(LocalDensity.current) { cornerRadius.toPx() }
    // SideEffect sends the radius again after every successful recomposition.
    SideEffect { host.setCornerRadius(view.handle, radiusPx) }
    Box(
        modifier
            .onGloballyPositioned {
                val r = it.boundsInWindow()
                // Bounds are rounded to whole pixels; for example, a left of 10.6 becomes 11 and a
                // width of 99.4 becomes 99.
                host.setFrame(view.handle, r.left.roundToInt(), r.top.roundToInt(), r.width.roundToInt(), r.height.roundToInt(), regionToken)
            }
            .pointerInput(host, view) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first pointer change is forwarded, so other simultaneous
                        // pointers are ignored.
                        val change = event.changes.first()
                        val p = change.position
                        // This is called before every forwarded event, whether it is a scroll or
                        // not.
                        host.noteNativePointerDispatch()
                        if (event.type == PointerEventType.Scroll) {
                            host.dispatchScrollToNative(view.handle, p.x, p.y, change.scrollDelta.x, change.scrollDelta.y)
                        } else {
                            // Press maps to 1, Release maps to 2, and every other type, such as
                            // Move, maps to 0.
                            val type = when (event.type) {
                                PointerEventType.Press -> 1
                                PointerEventType.Release -> 2
                                else -> 0
                            }
                            // Secondary maps to 2 and Tertiary to 3, while the primary button, any
                            // other button or no button maps to 1.
                            val button = when (event.button) {
                                PointerButton.Secondary -> 2
                                PointerButton.Tertiary -> 3
                                else -> 1
                            }
                            host.dispatchPointerToNative(view.handle, type, p.x, p.y, button, event.buttons.areAnyPressed)
                        }
                        // Consuming the change keeps other Compose pointer handlers from acting on
                        // it.
                        change.consume()
                    }
                }
            },
    )
}
