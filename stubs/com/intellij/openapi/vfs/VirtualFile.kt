// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(private val file: File) {
    /**
     * Uses platform separators here, whereas IntelliJ's paths always use '/'.
     */
    val path: String get() = file.path
    fun toNioPath() = file.toPath()
}
