// Plain stand-in for the IDE's API, written for this project.
package com.intellij.ui.components

import com.intellij.util.ui.UIUtil
import java.awt.*
import java.awt.event.*
import javax.swing.*

open class JBLabel(text: String, icon: Icon? = null, align: Int = SwingConstants.LEADING) : JLabel(text, icon, align) {
    // SMALL takes two points off the current font on each call and REGULAR changes nothing,
    // whereas IntelliJ sets a fixed size per style.
    fun setComponentStyle(style: UIUtil.ComponentStyle) {
        if (style == UIUtil.ComponentStyle.SMALL) font = font.deriveFont(font.size2D - 2)
    }
}

class JBCheckBox(text: String) : JCheckBox(text)

class JBScrollPane(view: Component) : JScrollPane(view)

open class JBTextArea(text: String) : JTextArea(text)

class StatusText { var text = "" }

open class JBTextField : JTextField() {
    val emptyText = StatusText()

    init {
        // The hint shows only while unfocused, so focus changes must repaint.
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) = repaint()
            override fun focusLost(e: FocusEvent) = repaint()
        })
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty() && !isFocusOwner) {
            g.color = UIUtil.getContextHelpForeground()
            g.drawString(emptyText.text, insets.left, (height + g.fontMetrics.ascent) / 2 - 1)
        }
    }
}
