/*
 * Detects the host operating system once, lazily, by lower-casing os.name and matching its prefix;
 * a missing or unmatched name gives Unknown.
 */
package dev.obriria.core.runtime

/** The operating system this process runs on, read from `os.name`. */
enum class Platform {
    Windows,
    MacOS,
    Linux,
    Unknown;

    companion object {
        val current: Platform by lazy {
            val name = System.getProperty("os.name").orEmpty().lowercase()
            when {
                name.startsWith("windows") -> Windows
                name.startsWith("mac") || name.startsWith("darwin") -> MacOS
                name.startsWith("linux") -> Linux
                else -> Unknown
            }
        }
    }
}
