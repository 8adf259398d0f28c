// Plain stand-in for the IDE's API, written for this project.
package com.intellij.ui

import java.awt.Color
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class DocumentAdapter : DocumentListener {
    protected abstract fun textChanged(event: DocumentEvent)
    override fun insertUpdate(e: DocumentEvent) = textChanged(e)
    override fun removeUpdate(e: DocumentEvent) = textChanged(e)
    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}

/**
 * A plain Color, without the dark-theme variant that IntelliJ's JBColor carries.
 */
object JBColor { val RED: Color = Color.RED }
