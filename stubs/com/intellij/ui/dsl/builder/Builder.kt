// Plain stand-in for the IDE's API, written for this project.
package com.intellij.ui.dsl.builder

import com.intellij.util.ui.FormBuilder
import java.awt.*
import java.awt.event.ActionEvent
import javax.swing.*
import javax.swing.border.Border

/**
 * Lacks the apply, reset and isModified that IntelliJ's DialogPanel uses for bound values.
 */
class DialogPanel : JPanel(BorderLayout()) {
    fun withBorder(border: Border) = apply { this.border = border }
}

// The filler takes the spare height, keeping the rows at the top.
fun panel(init: Panel.() -> Unit) =
    DialogPanel().apply { add(Panel().apply(init).form.addComponentFillVertically(JPanel(), 0).panel) }

class Panel {
    internal val form = FormBuilder.createFormBuilder()

    fun row(label: String? = null, init: Row.() -> Unit) {
        val box = Row().apply(init).box
        if (label == null) form.addComponent(box) else form.addLabeledComponent(label, box)
    }
}

class Row {
    internal val box = JPanel(FlowLayout(FlowLayout.LEFT, 8, 4))

    fun <T : JComponent> cell(component: T) = Cell(component).also { box.add(component) }
    fun label(text: String) = cell(JLabel(text))
    // A fixed HTML width makes the text wrap.
    fun text(text: String) = cell<JComponent>(JLabel("<html><body style='width:480px'>$text"))
    fun button(text: String, action: (ActionEvent) -> Unit) = cell(JButton(text).apply { addActionListener(action) })
    // HTML draws the link; the button takes the click.
    fun link(text: String, action: (ActionEvent) -> Unit) = cell<JComponent>(JButton("<html><a href=''>$text").apply {
        isBorderPainted = false
        isContentAreaFilled = false
        addActionListener(action)
    })
}

class Cell<T : JComponent>(val component: T) {
    fun applyToComponent(task: T.() -> Unit) = apply { component.task() }
}
