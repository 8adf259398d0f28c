/*
 * Runs a block with a report callback that both shows each line live and appends it, timestamped,
 * to <name>.log, so the file keeps growing across runs.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.LocalDateTime

/** Keeps a timestamped record of each install under ManagedPaths.logs, for the Logs button. */
object InstallLog {
    fun <T> run(name: String, log: (String) -> Unit, block: (report: (String) -> Unit) -> T): T {
        Files.createDirectories(ManagedPaths.logs)
        val file = ManagedPaths.logs.resolve("$name.log")
        val append = { line: String -> Files.writeString(file, "${LocalDateTime.now()} $line\n", CREATE, APPEND); Unit }
        return try {
            block { line -> log(line); append(line) }
        } catch (error: Exception) {
            // The failure is written before it is rethrown, so the log ends with it.
            append(error.toString())
            throw error
        }
    }
}
