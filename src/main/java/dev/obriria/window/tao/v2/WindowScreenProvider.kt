/*
 * Picks the Screen a window should use from the scope's screen list. Each provider falls back to
 * defaultScreen when its choice is missing.
 */
package dev.obriria.window.tao.v2

fun interface WindowScreenProvider {
    fun WindowScreenProviderScope.getScreen(): Screen

    companion object {
        val Default: WindowScreenProvider = object : WindowScreenProvider {
            override fun WindowScreenProviderScope.getScreen() = defaultScreen
        }

        val Primary: WindowScreenProvider = object : WindowScreenProvider {
            override fun WindowScreenProviderScope.getScreen() = primaryScreen
        }

        /**
         * The first screen whose id equals id wins. An unknown id gives defaultScreen instead of
         * failing.
         */
        fun ById(id: String): WindowScreenProvider = object : WindowScreenProvider {
            override fun WindowScreenProviderScope.getScreen() =
                screens.find { it.id == id } ?: defaultScreen
        }
    }
}
