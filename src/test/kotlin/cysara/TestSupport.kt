/*
 * Test helpers: read a private field by name, wait up to 30 seconds for a condition while draining
 * Swing events, and write executable shell scripts.
 */
package cysara

import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities

/** The page keeps its fields private; tests fill them as a user would type. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Waits for background work that reports back on the Swing thread. */
fun eventually(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        // Runs the queued Swing events first; this must not be called on the Swing thread itself.
        SwingUtilities.invokeAndWait {}
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

fun script(path: Path, body: String): Path {
    Files.createDirectories(path.parent)
    Files.writeString(path, "#!/bin/sh\n$body\n")
    path.toFile().setExecutable(true)
    return path
}
