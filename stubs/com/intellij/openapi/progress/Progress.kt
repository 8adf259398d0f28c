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

    fun cancel() { isCanceled = true }
    fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
}

abstract class Task {
    abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean) {
        abstract fun run(indicator: ProgressIndicator)
        open fun onFinished() {}

        // A cancel ends quietly; the thread's default handler prints other throws.
        fun queue() {
            thread { try { run(ProgressIndicator()) } catch (_: ProcessCanceledException) {} finally { SwingUtilities.invokeLater { onFinished() } } }
        }
    }
}
