// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.wm.WelcomeScreenTab
import javax.swing.JComponent

class TabbedWelcomeScreen {
    abstract class DefaultWelcomeScreenTab(override val title: String) : WelcomeScreenTab {
        // Lazy: subclass fields are unset while this constructor runs.
        private val component by lazy { buildComponent() }

        override fun getAssociatedComponent() = component

        protected abstract fun buildComponent(): JComponent
    }
}
