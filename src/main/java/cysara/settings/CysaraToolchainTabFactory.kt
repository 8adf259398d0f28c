/*
 * Builds one Welcome-screen tab that reports whether a Quartus toolchain and a YoWASP installation
 * are present, with a refresh button and a link to the toolchain settings. The tab's component is
 * one BorderLayout panel. refresh() rebuilds its contents when the tab is built, when the button
 * is clicked and after the settings dialog call returns. statuses() reads the current tool
 * settings and turns each check into a Status with an OK or warning icon, which refresh() shows as
 * one labeled row apiece.
 */
package cysara.settings

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.wm.WelcomeScreen
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import cysara.CysaraBundle
import cysara.core.Host
import cysara.core.QuartusInstall
import cysara.core.WineRuntime
import cysara.core.Yowasp

/** Shows toolchain status and setup actions on the IDE Welcome screen. */
class CysaraToolchainTabFactory : WelcomeTabFactory {
    /**
     * Holds one row's label, icon and message; it is built only through installed() and missing().
     */
    private class Status(val name: String, val icon: Icon, val text: String)

    override fun createWelcomeTabs(
        ws: WelcomeScreen,
        parentDisposable: Disposable,
    ): List<WelcomeScreenTab> =
        listOf(
            object : TabbedWelcomeScreen.DefaultWelcomeScreenTab(CysaraBundle.message("welcome.toolchain.tab")) {
                /**
                 * Kept as a field so refresh() can replace its contents in place while the same
                 * component stays attached to the tab.
                 */
                private val content = JPanel(BorderLayout())

                override fun buildComponent(): JComponent =
                    content.apply { refresh() }

                private fun refresh() {
                    // Clears the previous form first; without this, each refresh would stack
                    // another copy of the panel.
                    content.removeAll()
                    val panel = panel {
                        row {
                            label(CysaraBundle.message("welcome.toolchain.title"))
                                .applyToComponent { font = JBUI.Fonts.label(20f).asBold() }
                        }
                        row { text(CysaraBundle.message("welcome.toolchain.description")) }
                        statuses().forEach { status ->
                            row(status.name) {
                                cell(JBLabel(status.text, status.icon, SwingConstants.LEFT))
                            }
                        }
                        row {
                            button(CysaraBundle.message("welcome.toolchain.refresh")) { refresh() }
                            link(CysaraBundle.message("welcome.toolchain.settings")) {
                                ShowSettingsUtil.getInstance()
                                    .showSettingsDialog(null, CysaraToolchainConfigurable::class.java)
                                // Rebuilds after the dialog call returns, so changes made in the
                                // settings show at once.
                                refresh()
                            }
                        }
                    }.withBorder(JBUI.Borders.empty(32))
                    content.add(panel)
                    // revalidate and repaint make Swing lay out and draw the new child; removing
                    // and adding alone would leave the old view on screen.
                    content.revalidate()
                    content.repaint()
                }
            },
        )

    private fun installed(name: String, location: String) = Status(
        name,
        AllIcons.General.InspectionsOK,
        CysaraBundle.message("welcome.toolchain.installed", location),
    )

    private fun missing(name: String, reason: String) = Status(
        name,
        AllIcons.General.Warning,
        reason,
    )

    private fun statuses(): List<Status> {
        val settings = CysaraToolSettings.getInstance().tools
        // On Windows only the Quartus files are checked; on other hosts Quartus runs through Wine,
        // so Wine support and the Wine executable are checked as well.
        val quartus = if (Host.isWindows) {
            val name = CysaraBundle.message("welcome.toolchain.quartus")
            val install = QuartusInstall.forCurrent(settings)
            if (install.missingFiles().isEmpty()) installed(name, install.binDirectory.toString())
            else missing(name, CysaraBundle.message("welcome.toolchain.not.installed"))
        } else {
            val name = CysaraBundle.message("welcome.toolchain.quartus.wine")
            val runtime = WineRuntime(settings)
            val install = QuartusInstall(runtime)
            // The checks run in order, so the first failure gives the reason: an unsupported host,
            // then no Wine executable, then missing Quartus files.
            when {
                !QuartusInstall.supported -> missing(name, CysaraBundle.message("welcome.toolchain.wine.unsupported"))
                runtime.executable() == null -> missing(name, CysaraBundle.message("welcome.toolchain.wine.missing"))
                install.missingFiles().isNotEmpty() -> missing(name, CysaraBundle.message("welcome.toolchain.not.installed"))
                else -> installed(name, install.binDirectory.toString())
            }
        }
        val yowaspName = CysaraBundle.message("welcome.toolchain.yowasp")
        val yowaspRoot = settings.resolvedYowaspDirectory
        // YoWASP is checked the same way on every host, against the directory resolved from the
        // settings.
        val yowasp = if (Yowasp.isInstalled(yowaspRoot)) installed(yowaspName, yowaspRoot.toString())
        else missing(yowaspName, CysaraBundle.message("welcome.toolchain.not.installed"))
        return listOf(quartus, yowasp)
    }
}
