/*
 * Holds the screens and fallback screen that WindowScreenProvider choices are resolved against.
 */
package dev.obriria.window.tao.v2

class WindowScreenProviderScope internal constructor(
    val screens: List<Screen>,
    val defaultScreen: Screen,
) {
    val primaryScreen: Screen
        get() = screens.find { it.isPrimary } ?: defaultScreen
}
