/*
 * Locates, installs and launches Quartus Lite, running its Windows programs directly on Windows
 * and through Wine elsewhere. WineRuntime supplies the prefix and wraps a program in a wine
 * command. QuartusInstall picks a native or a Wine command for each program and takes its bin
 * folder from the settings or from the install root. The installer writes to C:\ plus ROOT, which
 * under Wine lands in the prefix's drive_c, the same place the default bin folder points to.
 */
package cysara.core

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import cysara.CysaraBundle

/** Runs Windows programs outside Windows, in the configured or the managed Wine prefix. */
class WineRuntime(val settings: ToolSettings) {
    /**
     * A blank setting falls back to a wine folder under the managed root, that is ~/.cysara/wine.
     */
    val prefix: Path get() = if (settings.winePrefix.isBlank()) ManagedPaths.root.resolve("wine") else Path.of(settings.winePrefix)

    /** The Wine that ToolLocator finds, only when it starts. */
    fun executable(): String? = ToolLocator(settings).find("wine")?.takeIf {
        // Any exception from the probe counts as failure. Each call runs wine again, and command
        // calls this every time it builds a command.
        runCatching { DefaultProcessRunner().run(ProcessCommand(it, listOf("--version")), {}, { false }).exitCode == 0 }.getOrDefault(false)
    }

    fun command(program: String, arguments: List<String>) = ProcessCommand(
        executable() ?: throw FileNotFoundException(CysaraBundle.message("welcome.toolchain.wine.missing")),
        listOf(program) + arguments, null, mapOf("WINEPREFIX" to prefix.toString()))

    companion object {
        val ROSETTA_MESSAGE = CysaraBundle.message("tools.quartus.rosetta.install")

        /** Quartus is an x86 program, so an Arm Mac needs Rosetta to run it under Wine. */
        fun rosettaInstalled(): Boolean = !(Host.isMac && System.getProperty("os.arch") == "aarch64") ||
            Files.exists(Path.of("/Library/Apple/usr/share/rosetta/rosetta"))
    }
}

/** Quartus Lite: native on Windows, under Wine on macOS. */
class QuartusInstall(private val wine: WineRuntime, private val native: Boolean = false) {
    /**
     * An explicit setting wins. Otherwise native mode gives C:\ plus ROOT/quartus/bin64, and Wine
     * mode gives the same path under the prefix's drive_c.
     */
    val binDirectory: Path
        get() = wine.settings.quartusBinDirectory.takeIf(String::isNotBlank)?.let(Path::of)
            ?: (if (native) Path.of("C:\\") else wine.prefix.resolve("drive_c")).resolve("$ROOT/quartus/bin64")

    fun missingFiles(): List<String> = listOf("quartus.exe", "quartus_sh.exe", "quartus_pgm.exe")
        .filterNot { binDirectory.resolve(it).isRegularFile() }

    /** Runs the Quartus Lite setup found in the installer folder, unattended, into the managed location. */
    fun install(installer: Path, log: (String) -> Unit, cancelled: Cancellation) = InstallLog.run("quartus", log) { report ->
        val setup = installer.listDirectoryEntries("QuartusLiteSetup*.exe").firstOrNull()
            ?: throw FileNotFoundException(CysaraBundle.message("tools.quartus.installer.missing", installer))
        report(setup.toString())
        // The installer runs unattended, with no UI and the licence accepted; the Windows-style
        // install folder is ROOT with its slashes turned into backslashes.
        val arguments = listOf("--mode", "unattended", "--unattendedmodeui", "none", "--accept_eula", "1",
            "--installdir", "C:\\" + ROOT.replace('/', '\\'))
        val result = DefaultProcessRunner().run(windowsCommand(setup.toString(), arguments), report, cancelled)
        if (result.exitCode != 0) throw IOException(CysaraBundle.message("core.stage.failed", setup.fileName, result.exitCode.toString()))
    }

    fun launchGui() {
        if (missingFiles().isNotEmpty()) throw FileNotFoundException(CysaraBundle.message("welcome.toolchain.not.installed"))
        // Started without waiting and without reading its output, so the GUI runs on by itself.
        windowsCommand(binDirectory.resolve("quartus.exe").toString(), emptyList()).builder().start()
    }

    private fun windowsCommand(program: String, arguments: List<String>) =
        if (native) ProcessCommand(program, arguments) else wine.command(program, arguments)

    companion object {
        private const val ROOT = "intelFPGA_lite/23.1std"
        val supported = Host.isWindows || Host.isMac

        fun forCurrent(settings: ToolSettings) = QuartusInstall(WineRuntime(settings), Host.isWindows)
    }
}
