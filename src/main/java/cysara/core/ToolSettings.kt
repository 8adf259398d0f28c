/*
 * Holds tool locations as plain strings, with blank meaning unset, and resolves the YoWASP folder
 * to ~/.cysara/yowasp when none is given. The class is immutable, so a change means making a copy.
 */
package cysara.core

import java.nio.file.Path

/** Where the tools live; an empty field means "use the default" or "not set". */
data class ToolSettings(
    val suiteDirectory: String = "",
    val yowaspDirectory: String = "",
    /** Tool name to the executable chosen for it. */
    val overrides: Map<String, String> = emptyMap(),
    val winePrefix: String = "",
    val quartusBinDirectory: String = "",
    val cycloneFlowDirectory: String = "",
    val cycloneQdz: String = "",
) {
    val resolvedYowaspDirectory: Path
        get() = if (yowaspDirectory.isBlank()) defaultYowaspDirectory else Path.of(yowaspDirectory)

    companion object {
        val defaultYowaspDirectory: Path = ManagedPaths.root.resolve("yowasp")
    }
}
