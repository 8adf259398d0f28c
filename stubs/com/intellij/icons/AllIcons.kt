// Plain stand-in for the IDE's API, written for this project.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
    object General {
        val InspectionsOK = dot(Color(0x59A869))
        val Warning = dot(Color(0xE2A53A))
    }
}

// A coloured dot is enough to tell the two states apart.
private fun dot(color: Color) = object : Icon {
    override fun getIconWidth() = 12
    override fun getIconHeight() = 12
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = color
        g.fillOval(x, y, 12, 12)
    }
}
