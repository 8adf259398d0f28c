/*
 * Builds small Verilog projects in a temporary root with GowinBackend over stub tools from
 * stubs/oss-cad-suite, then checks the files a build leaves and the messages its failures carry.
 */
package cysara.core

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import cysara.CysaraBundle

class GowinBackendTest {
    @TempDir lateinit var root: Path

    private val board = BoardDefinition("gowin", "available", "GW1NR-LV9QN88PC6/I5", "GW1N-9C", 27.0)
    /**
     * The suite path is made absolute against the test's working folder.
     */
    private val backend = GowinBackend(DefaultProcessRunner(), ToolLocator(ToolSettings(suiteDirectory = Path.of("stubs/oss-cad-suite").toAbsolutePath().toString())))

    private fun project(vararg files: Pair<String, String>): ProjectContext {
        files.forEach { (name, text) -> Files.createDirectories(root.resolve(name).parent); root.resolve(name).writeText(text) }
        // Every project has the top module top, the source rtl/top.v, the include folder inc, the
        // define FAST and the constraints file pins.cst, whether or not those files were written.
        return ProjectContext(root, ProjectDefinition("top", listOf("rtl/top.v"), listOf("inc"), listOf("FAST"), "pins.cst"), board)
    }

    @Test
    fun `a project with an include folder and a define builds a bitstream and its artifact`() {
        // The .cst names the port that exists only when FAST is defined and the include is found.
        val project = project(
            "inc/names.vh" to "`define LED led\n",
            "rtl/top.v" to "`include \"names.vh\"\nmodule top(input clk, output `LED\n`ifdef FAST\n, output fast\n`endif\n);\n" +
                "assign `LED = clk;\n`ifdef FAST\nassign fast = ~clk;\n`endif\nendmodule\n",
            "pins.cst" to "IO_LOC \"led\" 10;\nIO_LOC \"fast\" 11;\n",
        )
        // The lambdas are the report callback and a cancellation that never fires.
        val artifact = backend.build(project, {}) { false }
        val bitstream = root.resolve("build/design.fs")
        assertTrue(Files.size(bitstream) > 0)
        assertEquals(sha256(bitstream), artifact.sha256)
        assertEquals(artifact, JsonFiles.read(root.resolve("build/artifact.json"), BuildArtifact.serializer()))
        // The fast port reaches the routed netlist only if both the define and the include took
        // effect.
        assertTrue("\"fast\"" in root.resolve("build/routed.json").readText())
    }

    @Test
    fun `a missing cst, a failing stage and a define with a space each end with their message`() {
        val project = project("inc/names.vh" to "", "rtl/top.v" to "module top(input clk); this is not verilog\nendmodule\n")
        // No pins.cst exists yet, so the build ends with the missing-constraints message.
        assertEquals(CysaraBundle.message("core.build.cst.missing"), assertThrows<FileNotFoundException> { backend.build(project, {}) { false } }.message)
        root.resolve("pins.cst").writeText("")
        val failed = assertThrows<IOException> { backend.build(project, {}) { false } }
        // With an empty constraints file, the invalid Verilog fails synthesis with exit code 1.
        assertEquals(CysaraBundle.message("core.stage.failed", CysaraBundle.message("core.build.stage.synthesis"), "1"), failed.message)
        // A failed stage must leave no artifact.json behind.
        assertTrue(Files.notExists(root.resolve("build/artifact.json")))
        val spaced = ProjectContext(root, project.definition.copy(defines = listOf("A\nB")), board)
        // A line break counts as whitespace, so validate rejects the define before any tool runs.
        assertEquals(CysaraBundle.message("core.args.invalid"), assertThrows<InvalidDataException> { spaced.validate() }.message)
    }
}
