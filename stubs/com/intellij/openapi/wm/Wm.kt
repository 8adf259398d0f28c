// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface WelcomeScreen

interface WelcomeScreenTab {
    val title: String
    fun getAssociatedComponent(): JComponent
}

interface WelcomeTabFactory {
    fun createWelcomeTabs(ws: WelcomeScreen, parentDisposable: Disposable): List<WelcomeScreenTab>
}
