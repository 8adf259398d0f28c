/*
 * Shows the USB driver install job action only when running on Windows, keeping the base update.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import cysara.core.Host
import cysara.run.CysaraJob

class InstallUsbDriverAction : JobAction(CysaraJob.INSTALL_USB_DRIVER) {
    override fun update(e: AnActionEvent) {
        super.update(e)
        e.presentation.isVisible = Host.isWindows
    }
}
