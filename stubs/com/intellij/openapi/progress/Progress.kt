// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

class ProcessCanceledException : RuntimeException()

open class ProgressIndicator {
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

        /**
         * No progress window shows, and of IntelliJ's callbacks only onFinished exists, called on
         * the Swing thread.
         */
        fun queue() = ProgressManager.getInstance().runProcessWithProgressAsynchronously(this, ProgressIndicator())
    }
}

class ProgressManager {
    // A cancel ends quietly; the thread's default handler prints other throws.
    fun runProcessWithProgressAsynchronously(task: Task.Backgroundable, indicator: ProgressIndicator) {
        thread { try { task.run(indicator) } catch (_: ProcessCanceledException) {} finally { SwingUtilities.invokeLater { task.onFinished() } } }
    }

    companion object {
        fun getInstance() = ProgressManager()
    }
}
