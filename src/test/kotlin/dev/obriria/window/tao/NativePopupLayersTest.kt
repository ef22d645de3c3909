/*
 * Checks that NativePopupLayers leaves the composition's scene context unchanged when no
 * LocalTaoNativePopupLayerFactory is provided, and swaps in a NativeLayerSceneContext backed by
 * the factory when one is. The context read inside each content lambda is recorded during one
 * DecoratedWindow composition. A LaunchedEffect then ends the application, and the asserts run
 * after testApplication returns.
 */
package dev.obriria.window.tao

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.scene.ComposeSceneLayer
import androidx.compose.ui.scene.TaoComposeSceneContextAccess
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertSame
import kotlin.test.assertTrue

class NativePopupLayersTest {
    @Test
    fun contentKeepsTheSceneContextWithoutAFactoryAndGetsTheFactorysLayersWithOne() {
        // A dynamic proxy that answers every call with null gives a ComposeSceneLayer whose
        // identity alone is checked below.
        val layer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ComposeSceneLayer::class.java)) { _, _, _ -> null } as ComposeSceneLayer
        var outer: ComposeSceneContext? = null
        var plain: ComposeSceneContext? = null
        var native: ComposeSceneContext? = null
        testApplication {
            DecoratedWindow(onCloseRequest = {}) {
                val local = TaoComposeSceneContextAccess.localComposeSceneContext()
                outer = local.current
                NativePopupLayers { plain = local.current }
                // The factory ignores its four arguments and always returns the proxy layer, so
                // any createLayer call on the swapped context must give back that instance.
                CompositionLocalProvider(LocalTaoNativePopupLayerFactory provides { _, _, _, _ -> layer }) {
                    NativePopupLayers { native = local.current }
                }
                LaunchedEffect(Unit) { exitApplication() }
            }
        }
        assertSame(outer, plain)
        assertTrue(native is NativeLayerSceneContext)
        // assertSame, not assertEquals: the factory's result must reach the caller as the very
        // same object.
        assertSame(layer, native?.createLayer(Density(1f), LayoutDirection.Ltr, true, false))
    }
}
