/*
 * Lists every runnable copy of a tool in a fixed order and picks one, unless the settings name an
 * executable for it. candidates searches the suite's bin, then the YoWASP environment's launchers,
 * then each PATH entry. It keeps only executable regular files and drops any later copy that
 * resolves to the same real file. find and command turn the result into a ProcessCommand, and
 * version asks a program for its version line.
 */
package cysara.core

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import cysara.CysaraBundle

/** Finds the tools: the chosen override first, else the OSS CAD Suite, the YoWASP folder, then PATH. */
class ToolLocator(private val settings: ToolSettings) {
    class Candidate(val source: String, val path: String)

    fun candidates(tool: String): List<Candidate> {
        val exe = if (Host.isWindows) ".exe" else ""
        val places = buildList {
            if (settings.suiteDirectory.isNotBlank()) {
                add(CysaraBundle.message("tools.source.suite") to Path.of(settings.suiteDirectory, "bin", tool + exe))
            }
            // pip puts a venv's launchers in Scripts on Windows and in bin elsewhere.
            val yowaspBin = settings.resolvedYowaspDirectory.resolve(if (Host.isWindows) "Scripts" else "bin")
            // yowasp-<tool> is added ahead of the bare name, so the YoWASP launcher wins inside
            // that environment.
            listOf("yowasp-$tool", tool).forEach { add(CysaraBundle.message("tools.source.yowasp") to yowaspBin.resolve(it + exe)) }
            System.getenv("PATH").orEmpty().split(File.pathSeparator).filter(String::isNotBlank)
                .forEach { add(CysaraBundle.message("tools.source.path") to Path.of(it, tool + exe)) }
        }
        /**
         * Paths are made absolute before the checks, and distinctBy on the real path keeps the
         * first source, so a PATH entry that links to the suite's binary collapses into the suite
         * candidate.
         */
        return places.map { (source, path) -> source to path.toAbsolutePath().normalize() }
            .filter { (_, path) -> Files.isRegularFile(path) && Files.isExecutable(path) }
            .distinctBy { it.second.toRealPath() }
            .map { (source, path) -> Candidate(source, path.toString()) }
    }

    /** A chosen override that is not there gives null, so callers can say the choice is wrong. */
    fun find(tool: String): String? {
        val chosen = settings.overrides[tool]?.takeIf(String::isNotBlank)
        // A blank override counts as unset. A set one is only checked to be a regular file, and it
        // never falls back to the search.
        return if (chosen != null) chosen.takeIf { Files.isRegularFile(Path.of(it)) } else candidates(tool).firstOrNull()?.path
    }

    fun command(tool: String, arguments: List<String>, folder: Path?) = ProcessCommand(
        find(tool) ?: throw FileNotFoundException(CysaraBundle.message("core.tool.missing", tool)), arguments, folder)

    companion object {
        val knownTools = listOf("yosys", "nextpnr-himbaechel", "gowin_pack", "wine", "uv", "make", "c++")

        /** First line of `<path> --version`, or "" when the program does not answer. */
        fun version(runner: ProcessRunner, tool: String, path: String, cancelled: Cancellation): String = try {
            val lines = mutableListOf<String>()
            val result = runner.run(ProcessCommand(path, listOf("--version")), { lines += it }, cancelled)
            // Output "\nYosys 9.9\n" with exit code 0 gives "Yosys 9.9". A non-zero exit gives "",
            // and so does a program that cannot start, while a cancellation still propagates.
            if (result.exitCode == 0) lines.firstOrNull { it.isNotBlank() }.orEmpty().trim() else ""
        } catch (_: IOException) {
            ""
        }
    }
}
