package dev.obriria.window.utils.linux

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import java.util.concurrent.TimeUnit

/** A window-control button of the Linux title bar. */
enum class LinuxWindowButton { Minimize, Maximize, Close }

/**
 * Which window controls the desktop shows, and where: [start] before the title, [end] after it.
 * Parsed from the GNOME/GTK button-layout setting, such as `appmenu:minimize,maximize,close`.
 */
@Immutable
data class LinuxButtonLayout(val start: List<LinuxWindowButton>, val end: List<LinuxWindowButton>) {
    /** True unless the controls stand before the title only. */
    val controlsOnRight: Boolean get() = end.isNotEmpty() || start.isEmpty()

    companion object {
        // All three controls after the title: what is used when no setting is read.
        val Default = LinuxButtonLayout(emptyList(), LinuxWindowButton.entries)

        /** Unknown entries (appmenu, icon, spacer) are left out. */
        fun parse(setting: String): LinuxButtonLayout {
            // The value may arrive wrapped in single quotes with a trailing newline, so both are
            // stripped. Anything after a second colon is ignored.
            val sides = setting.trim().trim('\'').split(':')
            // A missing or empty side gives an empty list.
            fun side(text: String?) = text.orEmpty().split(',').mapNotNull { name ->
                LinuxWindowButton.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
            }
            return LinuxButtonLayout(side(sides.getOrNull(0)), side(sides.getOrNull(1)))
        }
    }
}

/** The desktop's button layout: the GNOME setting where there is one, else [LinuxButtonLayout.Default]. */
@Composable
fun rememberLinuxButtonLayout(): LinuxButtonLayout = desktopButtonLayout

// Read once: the setting is asked of the desktop on first use.
private val desktopButtonLayout: LinuxButtonLayout by lazy {
    try {
        // Error output is merged into the one stream that is read.
        val process = ProcessBuilder("gsettings", "get", "org.gnome.desktop.wm.preferences", "button-layout")
            .redirectErrorStream(true).start()
        // A command that hangs past two seconds or exits non-zero gives the default layout.
        if (process.waitFor(2, TimeUnit.SECONDS) && process.exitValue() == 0) {
            LinuxButtonLayout.parse(process.inputStream.bufferedReader().readText())
        } else {
            LinuxButtonLayout.Default
        }
    } catch (e: Exception) {
        // Example: without a gsettings command, start fails and the default layout is used.
        LinuxButtonLayout.Default
    }
}
