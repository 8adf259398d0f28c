/*
 * Fetches a tool package's archive from its URL and unpacks it into a destination, returning the
 * folder to use as the suite root. Both steps poll the cancellation and end with
 * CancellationException: download checks before each 64 KiB read, and install checks once per
 * entry. install reads .zip files as zip and anything else as a gzip-compressed tar.
 */
package cysara.core

import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.serialization.Serializable
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import cysara.CysaraBundle

/** A tool package's manifest: which build it is and where its archive is served. */
@Serializable
data class ToolPackage(val version: String, val platform: String, val url: String)

object ToolPackages {
    fun download(pkg: ToolPackage, archive: Path, report: (String) -> Unit, cancelled: Cancellation) {
        report(CysaraBundle.message("tools.package.downloading", pkg.url))
        URI(pkg.url).toURL().openStream().use { input ->
            Files.newOutputStream(archive).use { output ->
                val buffer = ByteArray(1 shl 16)
                while (true) {
                    // A cancelled download leaves the partly written archive in place.
                    cancelled.check()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
    }

    /** Unpacks the archive into destination and returns the folder that holds bin/. */
    fun install(pkg: ToolPackage, archive: Path, destination: Path, report: (String) -> Unit, cancelled: Cancellation): Path {
        report(CysaraBundle.message("tools.package.unpacking", pkg.version, destination))
        val raw = Files.newInputStream(archive).buffered()
        val input: ArchiveInputStream<out ArchiveEntry> =
            if (archive.toString().endsWith(".zip", ignoreCase = true)) ZipArchiveInputStream(raw)
            else TarArchiveInputStream(GzipCompressorInputStream(raw))
        input.use {
            while (true) {
                val entry = input.nextEntry ?: break
                cancelled.check()
                val target = destination.resolve(entry.name).normalize()
                // An entry such as ../x normalizes to a path outside destination and aborts the
                // whole install.
                if (!target.startsWith(destination.normalize())) throw IOException(CysaraBundle.message("tools.package.bad.entry", entry.name))
                when {
                    entry.isDirectory -> Files.createDirectories(target)
                    entry is TarArchiveEntry && entry.isSymbolicLink -> {
                        Files.createDirectories(target.parent)
                        // The link target is used exactly as stored in the archive.
                        Files.createSymbolicLink(target, Path.of(entry.linkName))
                    }
                    else -> {
                        Files.createDirectories(target.parent)
                        // Copies only the current entry's bytes from the archive stream, and with
                        // no replace option it throws if the file already exists. Any execute bit
                        // in the tar mode makes the file executable for everyone: 755 & 111 in
                        // octal is 111, which is not zero. Zip entries are never made executable.
                        Files.copy(input, target)
                        // The suite's programs must stay runnable after unpacking.
                        if (entry is TarArchiveEntry && entry.mode and "111".toInt(8) != 0) target.toFile().setExecutable(true, false)
                    }
                }
            }
        }
        val top = destination.listDirectoryEntries()
        // With exactly one top-level folder, such as suite/, that folder is returned; otherwise,
        // as for an archive holding bin/ and share/, destination itself is.
        return if (top.size == 1 && top[0].isDirectory()) top[0] else destination
    }
}
