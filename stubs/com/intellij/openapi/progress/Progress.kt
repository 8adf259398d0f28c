// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

class ProcessCanceledException : RuntimeException()

class ProgressIndicator {
    @Volatile var text2: String? = null

    @Volatile var isCanceled = false
        private set

    fun cancel() {
        isCanceled = true
    }

    fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}

abstract class Task {
    abstract class Backgroundable(project: Project?, private val title: String, canBeCancelled: Boolean) {
        abstract fun run(indicator: ProgressIndicator)
        open fun onFinished() {}

        // Other exceptions reach the thread's default handler, which prints them to stderr.
        fun queue() = thread(name = title) {
            try {
                run(ProgressIndicator())
            } catch (_: ProcessCanceledException) {
            } finally {
                SwingUtilities.invokeLater { onFinished() }
            }
        }
    }
}
