/*
 * Shows a Compose dialog as a decorated native window tied to the enclosing TaoWindow, and keeps
 * the caller's DialogState and an internal WindowState in sync in both directions. DecoratedDialog
 * picks a starting position through initialDialogPosition, hosts its content in DecoratedWindow,
 * and sets the owner relationship once the native window exists. If no explicit size was given, it
 * centers on the parent after the window is first measured. The centering helpers convert the
 * parent's native rectangle using scale factors reported in thousandths. Owner setup and clearing
 * go through platform bridges and do nothing on platforms without a branch.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState

import dev.obriria.core.runtime.Platform
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.ffi.NativeTaoMacOsDecoBridge
import dev.obriria.window.tao.ffi.NativeTaoWindowsDecoBridge

@Composable
fun ApplicationScope.DecoratedDialog(
    onCloseRequest: () -> Unit,
    state: DialogState = rememberDialogState(),
    visible: Boolean = true,
    title: String? = "",
    icon: Painter? = null,
    resizable: Boolean = false,
    enabled: Boolean = true,
    focusable: Boolean = true,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)? = { false },
    onKeyEvent: ((KeyEvent) -> Boolean)? = { false },
    compositionLocalContext: CompositionLocalContext? = null,
    content: @Composable TaoDecoratedDialogScope.() -> Unit
) {
    // Null when there is no enclosing TaoWindow; owner setup is then skipped and every centering
    // helper returns null.
    val parentWindow = LocalTaoWindow.current

    // Both values are read through updated state, so the remembered close callback and the window
    // content always call the newest lambdas without rebuilding the window.
    val latestContent by rememberUpdatedState(content)
    val latestOnClose by rememberUpdatedState(onCloseRequest)

    // PlatformDefault and Aligned positions both count as a request to center on the parent; only
    // an Absolute position opts out.
    val shouldAutoCenterOnParent = state.position !is WindowPosition.Absolute

    // Both dimensions must be specified; otherwise the real size is known only after the window
    // has measured itself.
    val hasExplicitDialogSize = state.size.width.isSpecified && state.size.height.isSpecified
    // Keyed only on parentWindow, so later changes to state do not recompute this value, and the
    // call may also write the computed position into state.
    val initialPosition = remember(parentWindow) {
        initialDialogPosition(
            state = state,
            parentWindow = parentWindow,
            hasExplicitSize = hasExplicitDialogSize
        )
    }

    // These arguments only seed the window state; all later syncing is done by the effects below.
    val windowState = rememberWindowState(
        position = initialPosition,
        size = state.size
    )

    // One stable function instance is handed to DecoratedWindow, and it forwards to whatever
    // onCloseRequest is current.
    val onCloseCallback = remember {
        fun() { latestOnClose() }
    }

    DecoratedWindow(
        onCloseRequest = onCloseCallback,
        state = windowState,
        visible = visible,
        title = title,
        icon = icon,
        resizable = resizable,
        enabled = enabled,
        focusable = focusable,
        onPreviewKeyEvent = onPreviewKeyEvent,
        onKeyEvent = onKeyEvent,
        compositionLocalContext = compositionLocalContext
    ) {
        val windowScope = this
        val scope = remember(windowScope) {
            // The object delegates every window-scope member to windowScope and is rebuilt only
            // when that scope changes.
            object : TaoDecoratedDialogScope, TaoDecoratedWindowScope by windowScope {}
        }

        // Runs again when the native window or the parent changes; onDispose is empty, so the
        // relationship is not cleared here.
        DisposableEffect(window, parentWindow) {
            applyWindowOwnerRelationship(
                child = windowScope.window,
                owner = parentWindow,
                autoCenter = shouldAutoCenterOnParent
            )
            onDispose { }
        }

        latestContent(scope)
    }

    // Set only when centering is wanted but the size is unknown, and cleared once recenterOnParent
    // reports that it is done.
    val pendingCenterOnMeasure = remember {
        mutableStateOf(shouldAutoCenterOnParent && !hasExplicitDialogSize)
    }
    // The measured size is copied back to the caller first; while recenterOnParent returns false
    // because the size is still unspecified, the flag stays set and the next size change retries.
    LaunchedEffect(windowState.size) {
        if (state.size != windowState.size) state.size = windowState.size
        if (pendingCenterOnMeasure.value) {
            if (recenterOnParent(parentWindow, windowState, state)) {
                pendingCenterOnMeasure.value = false
            }
        }
    }
    // Only Absolute positions are mirrored, so a PlatformDefault or Aligned window position never
    // overwrites the caller's state.
    LaunchedEffect(windowState.position) {
        val pos = windowState.position
        if (pos is WindowPosition.Absolute && pos != state.position) {
            state.position = pos
        }
    }
    // The inequality checks here and in the effects above stop the two directions from writing the
    // same value back and forth.
    LaunchedEffect(state.size) {
        if (state.size != windowState.size) windowState.size = state.size
    }
    LaunchedEffect(state.position) {
        val pos = state.position
        if (pos is WindowPosition.Absolute && pos != windowState.position) {
            windowState.position = pos
        }
    }
}

/**
 * Precedence is: an Absolute position as given, then a default for dialogs without a size, then a
 * computed centered position.
 */
private fun initialDialogPosition(
    state: DialogState,
    parentWindow: TaoWindow?,
    hasExplicitSize: Boolean
): WindowPosition {
    if (state.position is WindowPosition.Absolute) {
        return state.position
    }
    // With a parent, PlatformDefault is returned and centering waits for the on-measure pass;
    // without one, an existing Aligned position is kept, otherwise Center is used.
    if (!hasExplicitSize) {
        return if (parentWindow != null) {
            WindowPosition.PlatformDefault
        } else {
            (state.position as? WindowPosition.Aligned) ?: WindowPosition.Aligned(Alignment.Center)
        }
    }
    // macOS has no branch here, so with an explicit size the unchanged state.position is returned;
    // autoCenter is passed to its owner call instead.
    val absolute = when (Platform.current) {
        Platform.Windows -> centerOnParentWindows(
            parent = parentWindow,
            dialogWidthDp = state.size.width.value,
            dialogHeightDp = state.size.height.value
        )
        Platform.Linux -> centerOnParentFromBounds(
            parent = parentWindow,
            dialogWidthDp = state.size.width.value,
            dialogHeightDp = state.size.height.value
        )
        else -> null
    } ?: return state.position
    // Writing back keeps DialogState equal to the window's start position, so the state.position
    // effect finds nothing to change.
    state.position = absolute
    return absolute
}

/**
 * A result of true means stop retrying, including when no centered position can be computed; false
 * is returned only while either measured dimension is unspecified.
 */
private fun recenterOnParent(
    parentWindow: TaoWindow?,
    windowState: WindowState,
    state: DialogState
): Boolean {
    val measured = windowState.size
    if (!(measured.width.isSpecified && measured.height.isSpecified)) return false
    val newPos = centerOnParent(
        parent = parentWindow,
        dialogWidthDp = measured.width.value,
        dialogHeightDp = measured.height.value
    ) ?: return true
    windowState.position = newPos
    state.position = newPos
    return true
}

private fun centerOnParent(
    parent: TaoWindow?,
    dialogWidthDp: Float,
    dialogHeightDp: Float
): WindowPosition.Absolute? = when (Platform.current) {
    Platform.Windows -> centerOnParentWindows(parent, dialogWidthDp, dialogHeightDp)
    // Unlike initialDialogPosition, macOS is centered here from outer bounds.
    Platform.Linux, Platform.MacOS -> centerOnParentFromBounds(parent, dialogWidthDp, dialogHeightDp)
    else -> null
}

/**
 * destroyWithOwner is used only on Linux and autoCenter only on macOS.
 */
internal fun applyWindowOwnerRelationship(
    child: TaoWindow,
    owner: TaoWindow?,
    autoCenter: Boolean,
    destroyWithOwner: Boolean = true
) {
    if (owner == null) return

    when (Platform.current) {
        Platform.Windows -> {
            if (!NativeTaoWindowsDecoBridge.isLoaded()) return
            val childHwnd = child.nativeHandle
            val parentHwnd = owner.nativeHandle
            // A zero handle means there is no native window yet, so the owner is not set.
            if (childHwnd != 0L && parentHwnd != 0L) {
                NativeTaoWindowsDecoBridge.nativeSetOwner(childHwnd, parentHwnd)
            }
        }
        Platform.Linux -> {
            NativeTaoBridge.nativeLinuxSetDialogOwner(
                child.handle,
                owner.handle,
                destroyWithOwner
            )
        }
        Platform.MacOS -> {
            if (!NativeTaoMacOsDecoBridge.isLoaded()) return
            val childNsView = child.nativeHandle
            val parentNsView = owner.nativeHandle
            if (childNsView != 0L && parentNsView != 0L) {
                NativeTaoMacOsDecoBridge.nativeSetOwner(childNsView, parentNsView, autoCenter)
            }
        }
        else -> { }
    }
}

/**
 * Passing 0 as the owner detaches the child on each supported platform.
 */
internal fun clearWindowOwnerRelationship(child: TaoWindow) {
    when (Platform.current) {
        Platform.Windows -> {
            if (!NativeTaoWindowsDecoBridge.isLoaded()) return
            val childHwnd = child.nativeHandle
            if (childHwnd == 0L) return
            NativeTaoWindowsDecoBridge.nativeSetOwner(childHwnd, 0L)
        }
        Platform.Linux -> {
            NativeTaoBridge.nativeLinuxSetDialogOwner(
                child.handle,
                0L,
                false
            )
        }
        Platform.MacOS -> {
            if (!NativeTaoMacOsDecoBridge.isLoaded()) return
            val childNsView = child.nativeHandle
            if (childNsView == 0L) return
            NativeTaoMacOsDecoBridge.nativeSetOwner(childNsView, 0L, false)
        }
        else -> { }
    }
}

/**
 * Works in physical pixels. For example, a scale of 1500 gives 1.5, so a 400x300 dp dialog becomes
 * 600x450. A parent rect of [100, 200, 1200, 900] then gives 100+(1200-600)/2 = 400 and
 * 200+(900-450)/2 = 425. With a primary scale of 1250, that is 320 by 340 dp.
 */
private fun centerOnParentWindows(
    parent: TaoWindow?,
    dialogWidthDp: Float,
    dialogHeightDp: Float
): WindowPosition.Absolute? {
    if (parent == null) return null
    if (!NativeTaoWindowsDecoBridge.isLoaded()) return null
    val parentHwnd = parent.nativeHandle
    if (parentHwnd == 0L) return null
    val rectPhys = NativeTaoWindowsDecoBridge.nativeGetWindowRect(parentHwnd) ?: return null

    // The parent rect is in physical pixels; convert the dialog size with the parent's scale.
    val parentScale = (NativeTaoBridge.nativeScaleFactor(parent.handle)
        .coerceAtLeast(1)) / 1000.0

    val dialogWidthPhys = dialogWidthDp * parentScale
    val dialogHeightPhys = dialogHeightDp * parentScale
    val targetXPhys = rectPhys[0] + (rectPhys[2] - dialogWidthPhys) / 2.0
    val targetYPhys = rectPhys[1] + (rectPhys[3] - dialogHeightPhys) / 2.0

    // The resulting position is converted back to dp using the primary monitor's scale.
    val primaryScale = NativeTaoWindowsDecoBridge.nativeGetPrimaryMonitorScaleMilli()
        .coerceAtLeast(1) / 1000.0
    return WindowPosition.Absolute(
        (targetXPhys / primaryScale).toFloat().dp,
        (targetYPhys / primaryScale).toFloat().dp
    )
}

/**
 * Converts the parent bounds to dp first. For example, a scale of 2000 turns [200, 100, 1600,
 * 1200] into 100, 50, 800 and 600 dp. A 400x300 dp dialog then lands at 100+(800-400)/2 = 300 and
 * 50+(600-300)/2 = 200.
 */
private fun centerOnParentFromBounds(
    parent: TaoWindow?,
    dialogWidthDp: Float,
    dialogHeightDp: Float
): WindowPosition.Absolute? {
    if (parent == null) return null
    val rectPhys = parent.outerBoundsPx() ?: return null
    // The clamp to at least 1 keeps a zero reading from causing a division by zero.
    val parentScale = (NativeTaoBridge.nativeScaleFactor(parent.handle).coerceAtLeast(1)) / 1000.0
    val parentXDp = rectPhys[0] / parentScale
    val parentYDp = rectPhys[1] / parentScale
    val parentWidthDp = rectPhys[2] / parentScale
    val parentHeightDp = rectPhys[3] / parentScale

    val targetX = (parentXDp + (parentWidthDp - dialogWidthDp) / 2.0).toFloat()
    val targetY = (parentYDp + (parentHeightDp - dialogHeightDp) / 2.0).toFloat()
    return WindowPosition.Absolute(targetX.dp, targetY.dp)
}
