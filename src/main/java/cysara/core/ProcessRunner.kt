/*
 * Describes a program to run and runs it: a ProcessCommand becomes a ProcessBuilder, and the
 * default runner passes merged stdout and stderr to a callback line by line while it polls for
 * cancellation.
 */
package cysara.core

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** A program to run, with its arguments, working folder and extra environment. */
data class ProcessCommand(
    val program: String,
    val arguments: List<String>,
    val directory: Path? = null,
    val environment: Map<String, String> = emptyMap(),
) {
    /**
     * The program comes first in the command list. A null directory keeps the IDE's working
     * folder, and the extra variables are laid over the inherited environment.
     */
    fun builder(): ProcessBuilder = ProcessBuilder(listOf(program) + arguments)
        .directory(directory?.toFile())
        .apply { environment().putAll(this@ProcessCommand.environment) }
}

class ProcessResult(val exitCode: Int)

interface ProcessRunner {
    fun run(command: ProcessCommand, output: (String) -> Unit, cancellation: Cancellation): ProcessResult
}

class DefaultProcessRunner : ProcessRunner {
    override fun run(command: ProcessCommand, output: (String) -> Unit, cancellation: Cancellation): ProcessResult {
        val process = command.builder().redirectErrorStream(true).start()
        // Read on its own thread so a process that prints nothing can still be cancelled.
        val reader = thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine(output) }
        while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
            if (cancellation.isCancelled()) {
                // Descendants are killed before the process itself, so children it started do not
                // outlive it; check then throws.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
                cancellation.check()
            }
        }
        // Joining the reader makes sure every line has reached output before the exit code is
        // returned.
        reader.join()
        return ProcessResult(process.exitValue())
    }
}
