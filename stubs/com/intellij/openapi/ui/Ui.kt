// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.io.File
import javax.swing.*

open class ComboBox<T> : JComboBox<T>()

object Messages {
    const val OK = 0

    // The option index is returned, and OK is the first option.
    fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?) =
        JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE, icon, arrayOf(okText, cancelText), okText)

    fun getCancelButton(): String = UIManager.getString("OptionPane.cancelButtonText") ?: "Cancel"

    fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

    fun showErrorDialog(message: String, title: String) =
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)
}

class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
    val textField: JTextField = JBTextField()
    private val button = JButton("…")

    var text: String
        get() = textField.text
        set(value) { textField.text = value }

    init {
        add(textField)
        add(button, BorderLayout.EAST)
    }

    fun addBrowseFolderListener(project: Project?, descriptor: FileChooserDescriptor) = button.addActionListener {
        // Starts from the current path, when there is one.
        val current = text.takeIf(String::isNotBlank)?.let { VirtualFile(File(it)) }
        FileChooser.chooseFile(descriptor, this, project, current)?.let { text = it.path }
    }
}
