package dev.obriria.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import dev.obriria.core.runtime.Platform
import dev.obriria.window.tao.LocalRequestedTitleBarHeight
import dev.obriria.window.tao.TaoDecoratedWindowScope
import dev.obriria.window.tao.ffi.NativeMetalBridge
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.ffi.NativeTaoWindowsDecoBridge
import dev.obriria.window.utils.linux.rememberLinuxButtonLayout

/**
 * Scaffolds the window's root layout around an optional [titleBar] slot and a main [content] body.
 * The title bar is shown only when not hidden by [TitleBarPlacement] / fullscreen state; its
 * measured height, the [WindowChromeInsets] provided through [LocalWindowChromeInsets], and
 * [content]'s padding all stay in sync through this single component. [content] receives no
 * padding when the title bar is docked, and a top padding of the title-bar height when it is
 * overlaid.
 *
 * [controlButtonsDirection] controls which side of the title bar the window-control buttons go on.
 * Pin [ControlButtonsDirection.Ltr] or [ControlButtonsDirection.Rtl] to override the `Auto` mode.
 * On macOS the resolved side is also passed to the native window.
 */
@Composable
fun DecoratedWindowScope.WindowScaffold(
    modifier: Modifier = Modifier,
    titleBar: (@Composable () -> Unit)? = null,
    titleBarPlacement: TitleBarPlacement = TitleBarPlacement.Docked,
    controlButtonsDirection: ControlButtonsDirection = ControlButtonsDirection.Auto,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Throws ClassCastException if the receiver is not a TaoDecoratedWindowScope; the native
    // handle and window state come only from that type.
    val scope = this as TaoDecoratedWindowScope
    val window = scope.window
    val state = scope.state

    val requested = LocalRequestedTitleBarHeight.current
    val density = LocalDensity.current

    if (Platform.current == Platform.MacOS && modifier.hasMacOSLargeCornerRadius()) {
        LaunchedEffect(window) {
            // A zero handle means there is no native view yet, so nothing is applied.
            val nsView = NativeTaoBridge.nativeNsViewHandle(window.handle)
            if (nsView != 0L && NativeMetalBridge.isLoaded()) {
                NativeMetalBridge.nativeApplyLargeCornerRadius(nsView, true)
            }
        }
    }

    // Starts from the last requested height, read as dp, so the first frame uses the earlier value
    // before the slot is measured.
    var titleBarHeight by remember { mutableStateOf(requested.value.dp) }
    val linuxButtonLayout =
        if (Platform.current == Platform.Linux) rememberLinuxButtonLayout() else null
    val buttonsDirection = controlButtonsDirection.resolve()
    val isRtlControls = buttonsDirection == LayoutDirection.Rtl

    // Tell the native macOS view which side the window buttons sit on.
    if (Platform.current == Platform.MacOS) {
        // Keyed on the side as well, so flipping direction re-sends the layout to the native view.
        LaunchedEffect(window, isRtlControls) {
            val handle = NativeTaoBridge.nativeNsViewHandle(window.handle)
            if (handle != 0L && NativeMetalBridge.isLoaded()) {
                NativeMetalBridge.nativeSetButtonLayoutRtl(handle, isRtlControls)
            }
        }
    }

    // `&&` binds tighter than `||`, so the bar hides when there is no titleBar, or when an Overlay
    // with autoHideInFullscreen is fullscreen. A Docked bar never hides because of fullscreen.
    val hideTitleBar = titleBar == null ||
        titleBarPlacement is TitleBarPlacement.Overlay &&
        titleBarPlacement.autoHideInFullscreen && state.isFullscreen

    // Insets exposed to content through LocalWindowChromeInsets.
    val contentPadding = if (hideTitleBar) {
        PaddingValues(0.dp)
    } else {
        titleBarPadding(
            titleBarHeight,
            state.isFullscreen,
            isRtlControls,
            linuxButtonLayout?.controlsOnRight,
        )
    }

    // Zero when hidden, so the insets, the overlay top padding and the Windows caption all
    // collapse together.
    val effectiveTitleBarHeight = if (hideTitleBar) 0.dp else titleBarHeight
    val chromeInsets = WindowChromeInsets(contentPadding, effectiveTitleBarHeight)

    // Measures the title-bar slot and reports its dp height back through LocalRequestedTitleBarHeight.
    val barSlot: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().onSizeChanged { size ->
            val newHeight = density.run { size.height.toDp() }
            // Writes state only on a real change to avoid needless recomposition. The requested
            // value is still refreshed on every size change.
            if (newHeight != titleBarHeight) titleBarHeight = newHeight
            requested.value = newHeight.value
        }) {
            titleBar?.invoke()
        }
    }

    SideEffect {
        // When hidden, barSlot is not composed and onSizeChanged never fires, so zero is reported
        // here after each composition; otherwise a stale height would remain.
        if (hideTitleBar) requested.value = 0f
    }

    // Keep the native Windows caption height in line with the title bar.
    if (Platform.current == Platform.Windows) {
        // Rounds to whole pixels, so the effect below restarts only when the pixel height changes.
        // For example, 40.2dp and 40.4dp at density 1 both give 40.
        val captionPx = with(density) { chromeInsets.titleBarHeight.roundToPx() }
        LaunchedEffect(window, captionPx) {
            // Skips silently when the native library is not loaded or no HWND exists. The caption
            // then keeps whatever height it had.
            if (!NativeTaoWindowsDecoBridge.isLoaded()) return@LaunchedEffect
            val hwnd = NativeTaoBridge.nativeHwndHandle(window.handle)
            if (hwnd == 0L) return@LaunchedEffect
            NativeTaoWindowsDecoBridge.nativeSetTitleBarHeight(hwnd, captionPx)
        }
    }

    CompositionLocalProvider(LocalWindowChromeInsets provides chromeInsets) {
        with(scope) {
            when (titleBarPlacement) {
                TitleBarPlacement.Docked -> {
                    Column(modifier = modifier.weight(1f).fillMaxWidth()) {
                        if (!hideTitleBar) barSlot()
                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            // Docked content sits below the bar inside the Column, so it needs no
                            // extra padding.
                            content(PaddingValues(0.dp))
                        }
                    }
                }

                is TitleBarPlacement.Overlay -> {
                    Box(modifier = modifier.weight(1f).fillMaxWidth()) {
                        // Content fills the whole Box and is pushed down by the bar height, which
                        // is zero when the bar is hidden.
                        content(PaddingValues(top = chromeInsets.titleBarHeight))
                        // Placed after content so the bar draws above it.
                        if (!hideTitleBar) {
                            val overlayModifier = Modifier.align(Alignment.TopStart).let {
                                // With passThroughToContent, hit testing is shared with siblings,
                                // so the content underneath can also receive input.
                                if (titleBarPlacement.passThroughToContent) it.shareHitTestWithSiblings() else it
                            }
                            Box(modifier = overlayModifier) {
                                barSlot()
                            }
                        }
                    }
                }
            }
        }
    }
}
