// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

class FileChooserDescriptor(val mode: Int, var title: String? = null, var filter: FileNameExtensionFilter? = null) {
    fun withTitle(title: String) = apply { this.title = title }
    fun withExtensionFilter(name: String, vararg extensions: String) = apply { filter = FileNameExtensionFilter(name, *extensions) }
}

object FileChooserDescriptorFactory {
    fun createSingleFileDescriptor(extension: String) = singleFile().withExtensionFilter(extension, extension)
    fun createSingleFolderDescriptor() = FileChooserDescriptor(JFileChooser.DIRECTORIES_ONLY)
    fun createSingleFileNoJarsDescriptor() = singleFile()
    fun singleFile() = FileChooserDescriptor(JFileChooser.FILES_ONLY)
}

object FileChooser {
    fun chooseFile(d: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?) = chooseFile(d, null, project, toSelect)

    /**
     * Swing's JFileChooser stands in for IntelliJ's file dialog, and the project argument is
     * ignored.
     */
    fun chooseFile(d: FileChooserDescriptor, parent: Component?, project: Project?, toSelect: VirtualFile?): VirtualFile? {
        val chooser = JFileChooser(toSelect?.toNioPath()?.toFile())
        chooser.fileSelectionMode = d.mode
        chooser.dialogTitle = d.title
        d.filter?.let { chooser.fileFilter = it }
        val chosen = chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION
        return if (chosen) VirtualFile(chooser.selectedFile) else null
    }
}
