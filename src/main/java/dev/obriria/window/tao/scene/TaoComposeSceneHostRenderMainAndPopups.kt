/*
 * Replays one recorded frame for the macOS host on its render thread: first the main picture,
 * unless it is skipped, then each popup layer's picture. The main frame is presented either
 * plainly or inside the native interop transaction. The main picture is closed whatever happens.
 */
package dev.obriria.window.tao.scene

import dev.obriria.window.tao.ffi.NativeMetalBridge

import kotlin.jvm.internal.Ref

import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.Picture

internal fun TaoComposeSceneHost.renderMainAndPopups(
    skipMain: Boolean,
    mainPresented: Ref.BooleanRef,
    handle: Long,
    ctx: DirectContext,
    mainPicture: Picture,
    mainClear: Int,
    popupSurfaces: List<TaoRecordedSurface>,
    needsTransaction: Boolean,
    tx: TaoInteropTransaction,
) {
    try {
        if (!skipMain) {
            // When the main frame is skipped, mainPresented keeps the value the caller gave it.
            mainPresented.element = replayPictureToFrame(
                handle,
                ctx,
                mainPicture,
                mainClear,
            ) { attachmentHandle, drawablePtr ->
                if (needsTransaction) {
                    // Present together with the interop transaction.
                    NativeMetalBridge.nativePresentWithInterop(attachmentHandle, drawablePtr) {
                        // Once the transaction reports no active interop, later frames present
                        // without it.
                        tx.performTransaction()
                        // The transaction reports no active interop any more.
                        if (!tx.isInteropActive) rendererIsInteropActive = false
                    }
                } else {
                    NativeMetalBridge.nativePresent(attachmentHandle, drawablePtr)
                }
            }
        }
    } finally {
        mainPicture.close()
    }

    // Popups are replayed after the main picture.
    replayPopups(popupSurfaces)
}
