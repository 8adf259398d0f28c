/*
 * Detects the host from the prefix of the lowercased os.name and fixes the plug-in's folder at
 * .cysara in the user's home, with logs beneath it.
 */
package cysara.core

import java.nio.file.Path

/** The operating system the IDE runs on. */
object Host {
    private val os = System.getProperty("os.name").lowercase()
    val isWindows = os.startsWith("windows")
    val isMac = os.startsWith("mac")
}

/** The plug-in's own folder in the user's home; installs and logs live below it. */
object ManagedPaths {
    val root: Path = Path.of(System.getProperty("user.home"), ".cysara")
    val logs: Path = root.resolve("logs")
}
