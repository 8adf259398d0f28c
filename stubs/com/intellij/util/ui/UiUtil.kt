// Plain stand-in for the IDE's API, written for this project.
package com.intellij.util.ui

import java.awt.*
import java.awt.GridBagConstraints.*
import javax.swing.*
import javax.swing.border.Border

object JBUI {
    fun insets(all: Int) = Insets(all, all, all, all)

    object Borders {
        fun empty(): Border = BorderFactory.createEmptyBorder()
        fun empty(all: Int): Border = BorderFactory.createEmptyBorder(all, all, all, all)
    }

    object Fonts {
        fun label(size: Float) = JBFont((UIManager.getFont("Label.font") ?: Font(Font.DIALOG, 0, 12)).deriveFont(size))
    }
}

class JBFont(font: Font) : Font(font) {
    fun asBold() = JBFont(deriveFont(BOLD))
}

object UIUtil {
    enum class ComponentStyle { REGULAR, SMALL }

    fun getContextHelpForeground(): Color = Color.GRAY
}

// Two columns: labels on the left, the rest stretched across.
class FormBuilder private constructor() {
    val panel = JPanel(GridBagLayout())
    private var y = 0

    private fun put(c: JComponent, x: Int, width: Int, fill: Int = HORIZONTAL, weighty: Double = 0.0, top: Int = 4) {
        val weightx = if (fill == NONE) 0.0 else 1.0
        panel.add(c, GridBagConstraints(x, y, width, 1, weightx, weighty, WEST, fill, Insets(top, 0, 0, 4), 0, 0))
    }

    private fun next() = apply { y++ }

    fun addSeparator() = put(JSeparator(), 0, 2, top = 8).let { next() }

    fun addComponent(c: JComponent) = put(c, 0, 2).let { next() }

    fun addLabeledComponent(label: String, c: JComponent) = put(JLabel(label), 0, 1, NONE).let { put(c, 1, 1); next() }

    fun addComponentToRightColumn(c: JComponent) = put(c, 1, 1).let { next() }

    fun addComponentFillVertically(c: JComponent, topInset: Int) = put(c, 0, 2, BOTH, 1.0, topInset).let { next() }

    companion object {
        fun createFormBuilder() = FormBuilder()
    }
}
