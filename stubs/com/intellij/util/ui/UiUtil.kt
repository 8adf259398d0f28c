// Plain stand-in for the IDE's API, written for this project.
package com.intellij.util.ui

import java.awt.*
import java.awt.GridBagConstraints.*
import javax.swing.*

object JBUI {
    // Here and in Borders and Fonts, sizes are not scaled for HiDPI as JBUI's are.
    fun insets(all: Int) = Insets(all, all, all, all)

    object Borders { fun empty(all: Int = 0) = BorderFactory.createEmptyBorder(all, all, all, all)!! }
    object Fonts { fun label(size: Float) = JBFont(UIManager.getFont("Label.font").deriveFont(size)) }
}

class JBFont(font: Font) : Font(font) {
    fun asBold() = JBFont(deriveFont(BOLD))
}

object UIUtil {
    enum class ComponentStyle { REGULAR, SMALL }

    /**
     * A fixed gray, not a theme color as in IntelliJ.
     */
    fun getContextHelpForeground(): Color = Color.GRAY
}

// Two columns, the second takes the spare width.
class FormBuilder {
    val panel = JPanel(GridBagLayout().apply { columnWeights = doubleArrayOf(0.0, 1.0) })
    private var y = 0

    private fun add(c: JComponent, x: Int = 0, width: Int = 2, weighty: Double = 0.0, top: Int = 4) = apply {
        panel.add(c, GridBagConstraints(x, y++, width, 1, 0.0, weighty, WEST,
            if (weighty > 0) BOTH else HORIZONTAL, Insets(top, 0, 0, 4), 0, 0))
    }

    fun addSeparator() = add(JSeparator(), top = 8)
    fun addComponent(c: JComponent) = add(c)
    fun addLabeledComponent(label: String, c: JComponent) = add(JLabel(label), 0, 1).also { y-- }.add(c, 1, 1)
    fun addComponentToRightColumn(c: JComponent) = add(c, 1, 1)
    fun addComponentFillVertically(c: JComponent, topInset: Int) = add(c, weighty = 1.0, top = topInset)

    companion object { fun createFormBuilder() = FormBuilder() }
}
