package dev.obriria.window.tao

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.registerSkikoComposeImplementation
import dev.obriria.window.tao.dispatch.TaoMainDispatcher
import dev.obriria.window.tao.ffi.NativeTaoBridge
import dev.obriria.window.tao.workspace.TransferGhostWindow
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What the application's content can do with the application itself. */
interface ApplicationScope {
    /** Closes every window and ends the event loop, so [application] returns. */
    fun exitApplication()
}

/**
 * Runs the toolkit's event loop on the calling thread and composes [content] on it; returns when
 * the application exits. A failure on the loop ends it and is rethrown here.
 */
fun application(content: @Composable ApplicationScope.() -> Unit) {
    var failure: Throwable? = null
    registerSkikoComposeImplementation()
    NativeTaoBridge.nativeRunEventLoop {
        // lateinit because the clock's callback and the exception handler refer to these before
        // they are assigned.
        lateinit var clock: BroadcastFrameClock
        lateinit var exit: () -> Unit
        // Frame requests are posted, so sendFrame always runs on the loop thread.
        clock = BroadcastFrameClock { NativeTaoBridge.nativePost { clock.sendFrame(System.nanoTime()) } }
        val context = TaoMainDispatcher + clock + CoroutineExceptionHandler { _, e ->
            if (failure == null) failure = e
            exit()
        }
        val recomposer = Recomposer(context)
        CoroutineScope(context).launch { recomposer.runRecomposeAndApplyChanges() }
        // Snapshot writes outside composition are applied on the loop, once per batch.
        var applyPending = false
        // Without this observer, state written outside composition, such as in click handlers,
        // would never reach the recomposer. The flag folds all writes into one posted apply until
        // it runs.
        val writeObserver = Snapshot.registerGlobalWriteObserver {
            if (!applyPending) {
                applyPending = true
                NativeTaoBridge.nativePost {
                    applyPending = false
                    Snapshot.sendApplyNotifications()
                }
            }
        }
        val composition = Composition(UnitApplier, recomposer)
        var exited = false
        // Calling this again does nothing. The composition is disposed before the recomposer is
        // cancelled, and the loop exit comes last.
        exit = {
            if (!exited) {
                exited = true
                composition.dispose()
                recomposer.cancel()
                writeObserver.dispose()
                NativeTaoBridge.nativeExitEventLoop()
            }
        }
        val scope = object : ApplicationScope {
            // Posted, so a call from inside composition or an effect never disposes it mid-pass.
            override fun exitApplication() = NativeTaoBridge.nativePost { exit() }
        }
        try {
            composition.setContent {
                scope.content()
                scope.TransferGhostWindow()
            }
        } catch (e: Throwable) {
            // A failure while setting content ends the loop at once and is rethrown when
            // nativeRunEventLoop returns.
            failure = e
            exit()
        }
    }
    failure?.let { throw it }
}

// The application's own composition emits no nodes: windows host their content in their scenes.
private object UnitApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}
