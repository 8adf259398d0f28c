/*
 * Each job's run does its work synchronously and throws on failure. INSTALL_USB_DRIVER installs
 * drivers/usb-blaster from the folder above Quartus's bin folder, for example
 * quartus/drivers/usb-blaster, through an elevated pnputil.
 */
package cysara.run

import java.io.IOException
import cysara.CysaraBundle
import cysara.core.Cancellation
import cysara.core.DefaultProcessRunner
import cysara.core.ProcessCommand
import cysara.core.QuartusInstall
import cysara.core.ToolSettings

/** Work that an action runs in the background; `title` is its bundle key. */
enum class CysaraJob(val title: String) {
    INSTALL_USB_DRIVER("job.install.usb.driver");

    fun run(settings: ToolSettings, report: (String) -> Unit, cancelled: Cancellation) {
        when (this) {
            INSTALL_USB_DRIVER -> {
                // The USB-Blaster driver ships with the Windows Quartus install; pnputil needs admin rights.
                val drivers = QuartusInstall.forCurrent(settings).binDirectory.parent.resolve("drivers/usb-blaster").toString()
                // Single quotes in the path are doubled for the PowerShell string, so it's becomes
                // it''s, and exit hands pnputil's exit code back to the runner.
                val script = "\$p = Start-Process pnputil -Verb RunAs -Wait -PassThru -ArgumentList " +
                    "'/add-driver \"${drivers.replace("'", "''")}\\*.inf\" /subdirs /install'; exit \$p.ExitCode"
                report(CysaraBundle.message(title))
                val result = DefaultProcessRunner().run(ProcessCommand("powershell", listOf("-NoProfile", "-Command", script)), report, cancelled)
                // A non-zero code from pnputil or PowerShell becomes an IOException naming
                // pnputil.
                if (result.exitCode != 0) throw IOException(CysaraBundle.message("core.stage.failed", "pnputil", result.exitCode.toString()))
            }
        }
    }
}
