package dev.obriria.window.tao.scene

import androidx.compose.ui.platform.PlatformContext

/** What the toolkit's platform contexts share: Compose's defaults plus the scene's scale. */
abstract class TaoPlatformContextBase : PlatformContext.Empty() {
    /** Physical px per dp of the scene. */
    abstract val sceneScale: Float
}
