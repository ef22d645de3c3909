package androidx.compose.ui.scene;

import androidx.compose.runtime.ProvidableCompositionLocal;

/**
 * Public entry to access the internal ComposeSceneContext CompositionLocal.
 */
public final class TaoComposeSceneContextAccess {
    /**
     * Private constructor keeps this class static-only.
     */
    private TaoComposeSceneContextAccess() {}

    /**
     * Returns the internal ProvidableCompositionLocal<ComposeSceneContext> used by Compose UI.
     */
    public static ProvidableCompositionLocal<ComposeSceneContext> localComposeSceneContext() {
        // Delegates to the Kotlin file-level accessor, so callers share the same CompositionLocal
        // instance that Compose UI reads internally.
        return ComposeSceneContext_skikoKt.getLocalComposeSceneContext();
    }
}
