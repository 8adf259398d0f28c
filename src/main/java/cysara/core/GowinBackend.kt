/*
 * Builds a Gowin FPGA bitstream from a project by running yosys, nextpnr-himbaechel and gowin_pack
 * in turn inside a staged copy of the project. The board and project are checked first, then the
 * constraints file and a generated synthesis script are written into the staging root. Each tool
 * reads the previous tool's output, and any nonzero exit stops the build. After packing, the
 * project fingerprint is compared with the one taken before staging. Results are copied to the
 * build directory, and artifact.json records the fingerprint and the bitstream's SHA-256.
 */
package cysara.core

import java.io.IOException
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.path.copyTo
import kotlin.io.path.writeText

import cysara.CysaraBundle

class GowinBackend(private val runner: ProcessRunner, private val tools: ToolLocator) {
    fun canBuild(board: BoardDefinition) = board.backend == "gowin" && board.status == "available"

    fun build(project: ProjectContext, output: (String) -> Unit, cancellation: Cancellation): BuildArtifact {
        if (!canBuild(project.board)) throw UnsupportedOperationException(CysaraBundle.message("core.build.device.unverified"))
        project.validate(); project.validateBuildConstraints()
        val cst = project.resolve(project.definition.constraints)
        if (!Files.isRegularFile(cst)) {
            throw FileNotFoundException(CysaraBundle.message("core.build.cst.missing"))
        }
        Files.createDirectories(project.buildDirectory)
        val artifactPath = project.buildDirectory.resolve("artifact.json")
        // Removing the old artifact first means a failed build leaves no artifact.json that still
        // describes an earlier bitstream.
        Files.deleteIfExists(artifactPath)
        // Taken before the tools run so that source edits made during the build are caught by the
        // comparison after packing.
        val fingerprint = project.fingerprint()
        StagedProject(project, false).use { staged ->
            cst.copyTo(staged.root.resolve("pins.cst"))
            val script = buildString {
                // Each staged source gets its own read_verilog line carrying every include
                // directory and define, unquoted: yosys keeps quotes inside a token. validate()
                // refuses whitespace in them.
                staged.sources.forEach { appendLine("read_verilog -sv ${staged.includes.joinToString(" ") { "-I$it" }} ${project.definition.defines.joinToString(" ") { "-D$it" }} ${quote(it)}") }
                appendLine("synth_gowin -nolutram -nowidelut -top ${project.definition.top} -json netlist.json")
            }
            staged.root.resolve("synth.ys").writeText(script)
            // Every stage prints a header and runs in the staging root, and a nonzero exit throws,
            // so later stages never read partial output.
            fun run(tool: String, arguments: List<String>, stage: String) {
                output("── $stage ──")
                val result = runner.run(tools.command(tool, arguments, staged.root), output, cancellation)
                if (result.exitCode != 0) throw IOException(CysaraBundle.message("core.stage.failed", stage, result.exitCode.toString()))
            }
            run("yosys", listOf("-s", "synth.ys"), CysaraBundle.message("core.build.stage.synthesis"))
            // The clock passes through formatNumber, so 27.0 MHz becomes "--freq 27".
            run("nextpnr-himbaechel", listOf("--json", "netlist.json", "--write", "routed.json", "--device", project.board.device, "--vopt", "family=${project.board.family}", "--vopt", "cst=pins.cst", "--freq", formatNumber(project.board.clockMhz), "--report", "timing.json"), CysaraBundle.message("core.build.stage.pnr"))
            run("gowin_pack", listOf("-d", project.board.family, "--mspi_as_gpio", "-o", "design.fs", "routed.json"), CysaraBundle.message("core.build.stage.pack"))
            cancellation.check()
            if (fingerprint != project.fingerprint()) {
                throw IOException(CysaraBundle.message("core.build.sources.changed"))
            }
            val bitstream = staged.root.resolve("design.fs")
            if (!Files.isRegularFile(bitstream) || Files.size(bitstream) == 0L) {
                throw IOException(CysaraBundle.message("core.build.bitstream.invalid"))
            }
            // Files that were not produced are skipped instead of failing the copy.
            listOf("synth.ys", "netlist.json", "routed.json", "timing.json", "design.fs").forEach { name ->
                val source = staged.root.resolve(name)
                if (Files.exists(source)) {
                    Files.copy(source, project.buildDirectory.resolve(name), StandardCopyOption.REPLACE_EXISTING)
                }
            }
            val artifact = BuildArtifact(fingerprint, "design.fs", sha256(bitstream))
            JsonFiles.write(artifactPath, artifact, BuildArtifact.serializer())
            output(CysaraBundle.message("core.build.done"))
            return artifact
        }
    }

    companion object {
        internal fun quote(value: String): String {
            // The script is line based, so a newline inside a path would start a new yosys
            // command.
            if (value.any { it == '\n' || it == '\r' || it == '\u0000' }) {
                throw InvalidDataException(CysaraBundle.message("core.args.invalid"))
            }
            // Backslashes are escaped before quotes so the added escapes are not doubled; a"b\c
            // becomes "a\"b\\c".
            return "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
        }

        /**
         * A whole finite value drops its ".0": 27.0 gives "27" and 13.5 stays "13.5". NaN and
         * infinities fall back to toString.
         */
        internal fun formatNumber(value: Double) =
            if (value == kotlin.math.floor(value) && value.isFinite()) value.toLong().toString() else value.toString()
    }
}
