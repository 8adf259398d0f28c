// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import java.awt.*
import javax.swing.*

interface Configurable {
    fun getDisplayName(): String
    fun createComponent(): JComponent?
    fun isModified(): Boolean
    fun apply()
    fun reset() {}
    fun disposeUIResources() {}
}

class ConfigurationException(message: String) : Exception(message)

class ShowSettingsUtil {
    /**
     * Shows just this one page in a bare dialog and never calls reset(), which IntelliJ's settings
     * dialog calls once the component is created.
     */
    fun showSettingsDialog(project: Project?, configurableClass: Class<out Configurable>) {
        val page = configurableClass.getConstructor().newInstance()
        val dialog = JDialog(null as Frame?, page.getDisplayName(), true)
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        fun button(text: String, action: () -> Unit) = buttons.add(JButton(text).apply { addActionListener { action() } })
        button("OK") {
            // Stays open to fix a rejected value.
            try { page.apply(); dialog.dispose() }
            catch (e: ConfigurationException) { JOptionPane.showMessageDialog(dialog, e.message, null, JOptionPane.ERROR_MESSAGE) }
        }
        button("Cancel", dialog::dispose)
        page.createComponent()?.let(dialog::add)
        dialog.add(buttons, BorderLayout.SOUTH)
        dialog.setSize(800, 600)
        dialog.setLocationRelativeTo(null)
        // Modal: returns once the dialog is closed, in any way.
        dialog.isVisible = true
        page.disposeUIResources()
    }

    companion object { fun getInstance() = ShowSettingsUtil() }
}
