// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction {
    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val presentation: Presentation, val project: Project? = null)

/**
 * Holds no text or icon, unlike IntelliJ's Presentation.
 */
class Presentation {
    var isVisible = true
    var isEnabled = true
}
