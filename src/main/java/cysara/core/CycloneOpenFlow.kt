/*
 * Reports which of the two open-flow programs are absent from a folder, adding .exe to their names
 * on Windows.
 */
package cysara.core

import java.nio.file.NotDirectoryException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/** The Cyclone IV (EP4CE6) open flow: its own place-and-route and packer programs. */
class CycloneOpenFlow(runner: ProcessRunner, tools: ToolLocator) {
    /** Throws when the folder is not a directory. */
    fun missingFiles(folder: Path): List<String> = missing(folder)

    companion object {
        private val programs = listOf("nextpnr-ep4ce6", "ep4ce6_pack").map { if (Host.isWindows) "$it.exe" else it }

        // A folder holding only nextpnr-ep4ce6 gives [ep4ce6_pack], while a path that is not a
        // directory throws instead of listing both.
        internal fun missing(folder: Path): List<String> {
            if (!folder.isDirectory()) throw NotDirectoryException(folder.toString())
            return programs.filterNot { folder.resolve(it).isRegularFile() }
        }
    }
}
