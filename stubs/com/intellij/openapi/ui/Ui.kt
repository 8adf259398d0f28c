// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.*
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.*

open class ComboBox<T> : JComboBox<T>()

object Messages {
    const val OK = 0

    // Gives the chosen option's index: OK is 0.
    fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?) =
        JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, icon, arrayOf(okText, cancelText), null)

    // Fixed, whereas IntelliJ gives a localized label.
    fun getCancelButton() = "Cancel"
    fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")
    fun showErrorDialog(message: String, title: String) = JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)
}

class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
    val textField: JTextField = JBTextField()
    private val button = JButton("…")
    var text: String by textField::text

    init {
        add(textField)
        add(button, BorderLayout.EAST)
    }

    /**
     * Opens with nothing preselected, whereas IntelliJ starts from the path already in the field.
     */
    fun addBrowseFolderListener(project: Project?, descriptor: FileChooserDescriptor) =
        button.addActionListener { FileChooser.chooseFile(descriptor, this, project, null)?.let { text = it.path } }
}
