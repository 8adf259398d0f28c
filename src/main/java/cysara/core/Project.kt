/*
 * Models a project and its board, checks a definition before a build, and derives a fingerprint of
 * everything that feeds the build. ProjectContext resolves each listed path against the root and
 * refuses paths that leave it: validate covers the sources and includes, and
 * validateBuildConstraints covers the constraints file and the clock. StagedProject copies the
 * sources and includes into a temporary folder for the tools and deletes it on close unless asked
 * to keep it. BuildArtifact pairs a fingerprint with a bitstream and its SHA-256.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.serialization.Serializable
import cysara.CysaraBundle

class InvalidDataException(message: String) : IllegalArgumentException(message)

/** A board: which back end builds for it, whether that is verified, and its part. */
data class BoardDefinition(val backend: String, val status: String, val device: String, val family: String, val clockMhz: Double)

/** A project's design; every path is relative to the project root. */
data class ProjectDefinition(
    val top: String,
    val sources: List<String>,
    val includes: List<String> = emptyList(),
    val defines: List<String> = emptyList(),
    val constraints: String = "",
)

class ProjectContext(val root: Path, val definition: ProjectDefinition, val board: BoardDefinition) {
    val buildDirectory: Path get() = root.resolve("build")

    fun resolve(relative: String): Path = root.resolve(relative).normalize()

    /**
     * Resolving "../x" against root gives a path beside root rather than under it, so it throws
     * core.project.outside.
     */
    private fun inside(relative: String) {
        if (!resolve(relative).startsWith(root.normalize())) throw InvalidDataException(CysaraBundle.message("core.project.outside", relative))
    }

    fun validate() {
        if (definition.top.isBlank()) throw InvalidDataException(CysaraBundle.message("core.project.top.missing"))
        if (definition.sources.isEmpty()) throw InvalidDataException(CysaraBundle.message("core.project.sources.missing"))
        // These go into the yosys script as bare tokens, so a space or line break would split them.
        (listOf(definition.top) + definition.includes + definition.defines)
            .firstOrNull { value -> value.any { it.isWhitespace() || it.isISOControl() } }
            ?.let { throw InvalidDataException(CysaraBundle.message("core.args.invalid")) }
        // Sources must be regular files and includes must be directories, each under the root, and
        // the first entry that fails is named in the message.
        definition.sources.forEach { inside(it); if (!resolve(it).isRegularFile()) throw InvalidDataException(CysaraBundle.message("core.project.missing", it)) }
        definition.includes.forEach { inside(it); if (!resolve(it).isDirectory()) throw InvalidDataException(CysaraBundle.message("core.project.missing", it)) }
    }

    fun validateBuildConstraints() {
        if (definition.constraints.isBlank()) throw InvalidDataException(CysaraBundle.message("core.build.cst.unset"))
        inside(definition.constraints)
        // Written as !(> 0) so that NaN, which fails every comparison, is rejected along with zero
        // and negative clocks.
        if (!(board.clockMhz > 0)) throw InvalidDataException(CysaraBundle.message("core.build.clock.invalid"))
    }

    /** Changes when the definition or any listed file changes. */
    fun fingerprint(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The data class toString covers every field, so any change to the top, the lists or the
        // constraints alters the hash.
        digest.update(definition.toString().toByteArray())
        // The files inside each include folder are sorted, so the order of the walk cannot change
        // the result.
        val files = (definition.sources + definition.constraints).filter(String::isNotBlank).map(::resolve) +
            definition.includes.flatMap { folder -> Files.walk(resolve(folder)).use { walk -> walk.filter(Files::isRegularFile).sorted().toList() } }
        // The path is hashed along with the contents, so renaming a file changes the fingerprint;
        // listed files that do not exist are skipped.
        files.filter { it.isRegularFile() }.forEach { digest.update(it.toString().toByteArray()); digest.update(Files.readAllBytes(it)) }
        return hex(digest.digest())
    }
}

/** A copy of the sources and include folders in a temporary root, where the tools run. */
class StagedProject(project: ProjectContext, private val keep: Boolean) : AutoCloseable {
    /**
     * root is declared before sources and includes because their initializers copy into it; moved
     * below them, it would still be null during copy.
     */
    val root: Path = Files.createTempDirectory("cysara-build")

    /** Paths relative to root, with the project's own layout. */
    val sources: List<String> = project.definition.sources.map { copy(project, it) }
    val includes: List<String> = project.definition.includes.map { copy(project, it) }

    private fun copy(project: ProjectContext, relative: String): String {
        val target = root.resolve(relative).normalize()
        Files.createDirectories(target.parent)
        project.resolve(relative).toFile().copyRecursively(target.toFile(), overwrite = true)
        // For example, rtl/top.v is copied to root/rtl/top.v and returned relative to root,
        // keeping the project's layout.
        return root.relativize(target).toString()
    }

    override fun close() {
        if (!keep) root.toFile().deleteRecursively()
    }
}

@Serializable
data class BuildArtifact(val fingerprint: String, val bitstream: String, val sha256: String)

fun sha256(path: Path): String = hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)))

/**
 * Gives two lowercase hex digits per byte, so a byte of -1 becomes ff.
 */
private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
