/*
 * Checks a QDZ by inflating it into a null stream and counting the bytes, so memory use stays flat
 * whatever the file's size.
 */
package cysara.ep4ce6

import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.InflaterInputStream
import cysara.CysaraBundle

/** A QDZ is a zlib-compressed device database. */
object Qdz {
    /** Null when the file inflates to a non-empty payload, else a short reason. */
    fun problem(file: Path): String? = try {
        val size = InflaterInputStream(Files.newInputStream(file)).use { it.transferTo(OutputStream.nullOutputStream()) }
        if (size == 0L) CysaraBundle.message("core.qdz.empty") else null
    } catch (error: IOException) {
        // A file that is not zlib data fails here, and its inflater message is returned.
        error.message ?: error.toString()
    }
}
