// Plain stand-in for the IDE's API, written for this project.
package com.intellij.ui.dsl.builder

import java.awt.*
import java.awt.event.ActionEvent
import javax.swing.*
import javax.swing.border.Border

class DialogPanel : JPanel(GridBagLayout()) {
    fun withBorder(border: Border) = apply { this.border = border }
}

// A last empty row takes the spare height, keeping the rows at the top.
fun panel(init: Panel.() -> Unit) =
    DialogPanel().also { Panel(it).apply(init).row { }; (it.layout as GridBagLayout).columnWeights = doubleArrayOf(0.0, 1.0) }

class Panel(private val target: JPanel) {
    private var y = 0

    fun row(label: String? = null, init: Row.() -> Unit) {
        val c = GridBagConstraints().apply { gridy = y++; anchor = GridBagConstraints.WEST; insets = Insets(4, 0, 4, 8) }
        if (label != null) target.add(JLabel(label), c) else c.gridwidth = 2
        target.add(Row().apply(init).box, c)
    }
}

class Row {
    val box = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0))

    fun <T : JComponent> cell(component: T) = Cell(component).also { box.add(component) }
    fun label(text: String) = cell(JLabel(text))
    // A fixed HTML width makes the text wrap.
    fun text(text: String) = cell<JComponent>(JLabel("<html><body style='width:480px'>$text"))
    fun button(text: String, action: (ActionEvent) -> Unit) = cell(JButton(text).apply { addActionListener(action) })
    fun link(text: String, action: (ActionEvent) -> Unit) = cell<JComponent>(JButton("<html><u>$text").apply {
        isBorderPainted = false
        isContentAreaFilled = false
        foreground = Color.BLUE
        addActionListener(action)
    })
}

class Cell<T : JComponent>(val component: T) {
    fun applyToComponent(task: T.() -> Unit) = apply { component.task() }
}
