/*
 * Checks how QuartusInstall and WineRuntime locate Quartus and Wine and report what is wrong, and
 * also covers the settings page's Wine check and the USB-driver action from plugin.xml. Each test
 * builds ToolSettings by hand and passes it through WineRuntime into QuartusInstall. Only the page
 * and action tests go through loadPlugin. Files and fake executables live in a fresh temporary
 * folder.
 */
package cysara.core

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import loadPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import cysara.CysaraBundle
import cysara.field
import cysara.script
import cysara.settings.CysaraToolchainConfigurable

class QuartusTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `missing files come from the configured folder, else the prefix's managed one`() {
        val bin = Files.createDirectories(dir.resolve("bin64"))
        Files.createFile(bin.resolve("quartus.exe"))
        // Only quartus.exe exists, so the other two files are reported, in this order.
        assertEquals(listOf("quartus_sh.exe", "quartus_pgm.exe"), QuartusInstall(WineRuntime(ToolSettings(quartusBinDirectory = "$bin"))).missingFiles())
        val managed = QuartusInstall(WineRuntime(ToolSettings(winePrefix = "$dir/prefix")))
        // Without a configured folder, the bin directory is derived under the Wine prefix's
        // drive_c. All three files are still missing there, so launchGui() throws.
        assertEquals(dir.resolve("prefix/drive_c/intelFPGA_lite/23.1std/quartus/bin64"), managed.binDirectory)
        assertEquals(3, managed.missingFiles().size)
        assertThrows<FileNotFoundException> { managed.launchGui() }
    }

    @Test
    fun `only a Wine that starts is used, and the page refuses one that cannot`() {
        val good = script(dir.resolve("good/wine"), "echo wine-9.0")
        val broken = script(dir.resolve("broken/wine"), "exit 1")
        // executable() gives the override only when it runs: the script that prints a version
        // passes, while one that exits with 1 or a missing path gives null.
        assertEquals("$good", WineRuntime(ToolSettings(overrides = mapOf("wine" to "$good"))).executable())
        assertNull(WineRuntime(ToolSettings(overrides = mapOf("wine" to "$broken"))).executable())
        assertNull(WineRuntime(ToolSettings(overrides = mapOf("wine" to "$dir/none"))).executable())

        // Registers the services that the page reads its settings from.
        loadPlugin()
        val page = CysaraToolchainConfigurable().apply { createComponent() }
        page.field<TextFieldWithBrowseButton>("wineExecutable").text = "$broken"
        val refused = assertThrows<ConfigurationException> { page.apply() }
        assertEquals(CysaraBundle.message("tools.quartus.wine.invalid", broken), refused.message)
    }

    @Test
    fun `install without a setup in the folder fails into the log`() {
        val install = QuartusInstall(WineRuntime(ToolSettings(winePrefix = "$dir/prefix")))
        // With no setup in the folder, install throws, and the same error's toString() also lands
        // in quartus.log under the managed logs folder.
        val error = assertThrows<FileNotFoundException> { install.install(Files.createDirectories(dir.resolve("empty")), {}) { false } }
        assertTrue(error.toString() in ManagedPaths.logs.resolve("quartus.log").readText())
    }

    @Test
    fun `Install USB driver is registered and shown only on Windows`() {
        val (text, action) = loadPlugin().actions.single()
        assertEquals(CysaraBundle.message("action.cysara.InstallUsbDriver.text"), text)
        val presentation = Presentation()
        // A fresh Presentation starts visible in the stub, so update() must hide the action itself
        // off Windows.
        action.update(AnActionEvent(presentation))
        assertTrue(presentation.isEnabled)
        assertEquals(Host.isWindows, presentation.isVisible)
    }
}
