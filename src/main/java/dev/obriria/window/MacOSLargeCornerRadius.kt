package dev.obriria.window

import androidx.compose.ui.Modifier

/**
 * A singleton element. hasMacOSLargeCornerRadius finds it by identity, so adding it twice has the
 * same effect as adding it once.
 */
private object MacOSLargeCornerRadius : Modifier.Element

/** Asks for the large window corner radius on macOS, when given to the window's scaffold. */
fun Modifier.macOSLargeCornerRadius(): Modifier = this then MacOSLargeCornerRadius

/** Whether [macOSLargeCornerRadius] is in this modifier chain. */
internal fun Modifier.hasMacOSLargeCornerRadius(): Boolean = any { it === MacOSLargeCornerRadius }
