// Plain stand-in for the IDE's API, written for this project.
package com.intellij.icons

import javax.swing.UIManager

object AllIcons {
    object General {
        /**
         * These are Swing look-and-feel icons, not IntelliJ's own icon images.
         */
        val InspectionsOK = UIManager.getIcon("OptionPane.informationIcon")
        val Warning = UIManager.getIcon("OptionPane.warningIcon")
    }
}
