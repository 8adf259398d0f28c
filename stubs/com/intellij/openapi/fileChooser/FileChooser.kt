// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

data class FileChooserDescriptor(
    val folders: Boolean,
    val extensions: List<String> = emptyList(),
    val filterName: String? = null,
    val title: String? = null,
) {
    fun withTitle(title: String) = copy(title = title)
    fun withExtensionFilter(description: String, vararg extensions: String) =
        copy(filterName = description, extensions = extensions.toList())
}

object FileChooserDescriptorFactory {
    fun createSingleFileDescriptor(extension: String) = FileChooserDescriptor(false, listOf(extension), extension)
    fun createSingleFolderDescriptor() = FileChooserDescriptor(true)
    fun createSingleFileNoJarsDescriptor() = FileChooserDescriptor(false)
    fun singleFile() = FileChooserDescriptor(false)
}

object FileChooser {
    fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?) =
        chooseFile(descriptor, null, project, toSelect)

    fun chooseFile(d: FileChooserDescriptor, parent: Component?, project: Project?, toSelect: VirtualFile?): VirtualFile? {
        val chooser = JFileChooser(toSelect?.toNioPath()?.toFile())
        chooser.fileSelectionMode = if (d.folders) JFileChooser.DIRECTORIES_ONLY else JFileChooser.FILES_ONLY
        chooser.dialogTitle = d.title
        if (d.extensions.isNotEmpty()) chooser.fileFilter = FileNameExtensionFilter(d.filterName, *d.extensions.toTypedArray())
        val chosen = chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION
        return if (chosen) VirtualFile(chooser.selectedFile) else null
    }
}
