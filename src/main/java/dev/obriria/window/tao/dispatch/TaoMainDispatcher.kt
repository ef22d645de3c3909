package dev.obriria.window.tao.dispatch

import dev.obriria.window.tao.ffi.NativeTaoBridge
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** The coroutine dispatcher of the toolkit's event loop: composition, effects and native events run on it. */
object TaoMainDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Every block is posted to the event loop, even from the loop itself; nothing runs inline
        // here.
        NativeTaoBridge.nativePost(block)
    }
}
