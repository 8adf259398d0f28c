// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.wm.WelcomeScreenTab
import javax.swing.JComponent

class TabbedWelcomeScreen {
    abstract class DefaultWelcomeScreenTab(override val title: String) : WelcomeScreenTab {
        // Lazy, since subclass fields are not set yet while this constructor runs.
        private val component by lazy { buildComponent() }

        override fun getAssociatedComponent() = component

        protected abstract fun buildComponent(): JComponent
    }
}
