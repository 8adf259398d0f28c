/*
 * Reads and writes whole files as pretty-printed JSON with a given kotlinx serializer, and write
 * replaces whatever the file held before.
 */
package cysara.core

import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

object JsonFiles {
    private val json = Json { prettyPrint = true }

    fun <T> read(path: Path, serializer: KSerializer<T>): T = json.decodeFromString(serializer, path.readText())

    fun <T> write(path: Path, value: T, serializer: KSerializer<T>) = path.writeText(json.encodeToString(serializer, value))
}
