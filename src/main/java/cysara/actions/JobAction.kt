/*
 * Runs a CysaraJob as a cancellable background task, with its report lines logged to a file named
 * after the lowercased job name, such as install_usb_driver.log. The running set lives in the
 * companion, so every JobAction shares it: an action is disabled while its job is in the set, and
 * the job leaves the set when the task finishes, whether it succeeded, failed or was cancelled.
 * Cancellation ends quietly, and any other failure opens an error dialog.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.Messages
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import cysara.CysaraBundle
import cysara.core.InstallLog
import cysara.run.CysaraJob
import cysara.settings.CysaraToolSettings

/** Runs one job in the background, through the install log; enabled while that job is not running. */
open class JobAction(private val job: CysaraJob) : AnAction() {
    override fun update(e: AnActionEvent) {
        e.presentation.isVisible = true
        e.presentation.isEnabled = job !in running
    }

    override fun actionPerformed(e: AnActionEvent) {
        // add returns false when the job is already in the set, which catches a second click that
        // lands before update has disabled the action.
        if (!running.add(job)) return
        val title = CysaraBundle.message(job.title)
        object : Task.Backgroundable(e.project, title, true) {
            override fun run(indicator: ProgressIndicator) {
                try {
                    InstallLog.run(job.name.lowercase(), { indicator.text2 = it }) { report ->
                        job.run(CysaraToolSettings.getInstance().tools, report) { indicator.isCanceled }
                    }
                } catch (_: CancellationException) {
                } catch (error: Exception) {
                    // ModalityState.any lets the dialog appear even while a modal dialog is open.
                    ApplicationManager.getApplication().invokeLater(
                        { Messages.showErrorDialog(error.message ?: error.toString(), title) }, ModalityState.any())
                }
            }

            // Without this removal the action would stay disabled for the rest of the session.
            override fun onFinished() { running.remove(job) }
        }.queue()
    }

    companion object {
        private val running = ConcurrentHashMap.newKeySet<CysaraJob>()
    }
}
