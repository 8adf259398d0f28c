/*
 * Drives the toolchain settings page and the welcome tab through their Swing controls, backed by
 * the settings service that loadPlugin registers before each test. Tests open a page with open(),
 * fill named text fields with type(), then call apply() or read status areas and labels. The
 * shared settings service carries values from one page to the next within a test. Detection and
 * the Install button report later, so their results are awaited with eventually, while file and
 * folder checks are read right after typing.
 */
package cysara.settings

import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import java.awt.Container
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.DeflaterOutputStream
import javax.swing.JButton
import kotlin.io.path.writeBytes
import loadPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import cysara.CysaraBundle
import cysara.core.ToolLocator
import cysara.core.Yowasp
import cysara.core.DefaultProcessRunner
import cysara.eventually
import cysara.field
import cysara.script

class ToolchainPageTest {
    @TempDir lateinit var dir: Path

    /**
     * This is a getter, not a stored value, because a property initialiser would run when the test
     * class is built, before load() has registered the service.
     */
    private val settings get() = CysaraToolSettings.getInstance()

    /**
     * loadPlugin registers new service instances on each call, replacing those of the previous
     * test.
     */
    @BeforeEach
    fun load() { loadPlugin() }

    /**
     * Builds the page and calls createComponent, as the settings dialog does, before tests touch
     * its controls.
     */
    private fun open() = CysaraToolchainConfigurable().also { it.createComponent() }

    /**
     * Sets the field's text; the status checks below read the result right after this call, so the
     * page must react to each edit at once.
     */
    private fun CysaraToolchainConfigurable.type(name: String, text: String) { field<TextFieldWithBrowseButton>(name).text = text }

    @Test
    fun `settings are saved, reopened and modified only after a change`() {
        val page = open()
        assertFalse(page.isModified())
        page.type("suite", "$dir/suite")
        page.type("cycloneQdz", "$dir/device.qdz")
        page.field<JBCheckBox>("lintOnTheFly").isSelected = false
        assertTrue(page.isModified())
        page.apply()
        assertFalse(page.isModified())
        // A second page reads back what apply() stored through the shared settings service.
        val reopened = open()
        assertEquals("$dir/suite", reopened.field<TextFieldWithBrowseButton>("suite").text)
        assertEquals("$dir/device.qdz", settings.tools.cycloneQdz)
        assertFalse(reopened.field<JBCheckBox>("lintOnTheFly").isSelected)

        reopened.type("quartusBin", "$dir")
        // dir holds no Quartus files, so apply() refuses it as a bin folder.
        val refused = assertThrows<ConfigurationException> { reopened.apply() }
        assertEquals(CysaraBundle.message("tools.quartus.bin.invalid", "$dir"), refused.message)
    }

    @Test
    fun `detection lists each source with its version and a saved override is the one used`() {
        script(dir.resolve("suite/bin/yosys"), "echo 'Yosys 9.9 (suite)'")
        val chosen = script(dir.resolve("chosen/yosys"), "echo 'Yosys 1.0 (chosen)'").toString()
        // The suite's yosys reports 9.9 and the overriding one reports 1.0, so the combo's items
        // can be told apart by source.
        settings.update(settings.tools.copy(suiteDirectory = "$dir/suite", overrides = mapOf("yosys" to chosen)))
        val page = open()
        val combo = page.field<Map<String, ComboBox<*>>>("choices").getValue("yosys")
        // Detection finishes later, so the test waits until the suite's version shows among the
        // items.
        eventually { (0 until combo.itemCount).any { "Yosys 9.9 (suite)" in combo.getItemAt(it).toString() } }
        // Detection keeps the chosen executable selected, and saving makes it the override.
        assertTrue(chosen in combo.selectedItem.toString())
        assertEquals(ToolLocator.knownTools.toSet(), page.field<Map<String, *>>("choices").keys)
        page.apply()
        // After apply(), ToolLocator resolves yosys to the chosen script.
        assertEquals(chosen, ToolLocator(settings.tools).command("yosys", emptyList(), null).program)
    }

    @Test
    fun `welcome tab shows YoWASP once installed, on Refresh`() {
        // The single welcome tab is created with an empty screen and a no-op parent disposable.
        val tab = loadPlugin().tabFactories.single().createWelcomeTabs(object : com.intellij.openapi.wm.WelcomeScreen {}, {}).single()
        settings.update(settings.tools.copy(yowaspDirectory = "$dir/yowasp"))
        val content = tab.getAssociatedComponent()
        // yowaspDirectory points to a folder that is not made yet, so the tab starts with the
        // not-installed label.
        assertTrue(CysaraBundle.message("welcome.toolchain.not.installed") in texts(content))
        // Installs into the configured folder with the stub uv, resolved from the working
        // directory.
        Yowasp.install(DefaultProcessRunner(), dir.resolve("yowasp"), {}, { false }, Path.of("stubs/bin/uv").toAbsolutePath().toString())
        components(content).filterIsInstance<JButton>().single { it.text == CysaraBundle.message("welcome.toolchain.refresh") }.doClick()
        assertTrue(CysaraBundle.message("welcome.toolchain.installed", dir.resolve("yowasp")) in texts(content))
    }

    @Test
    fun `Install YoWASP with a chosen uv that is not there says so`() {
        settings.update(settings.tools.copy(yowaspDirectory = "$dir/yowasp", overrides = mapOf("uv" to "$dir/none/uv")))
        val page = open()
        components(page.field("panel")).filterIsInstance<JButton>().single { it.text == CysaraBundle.message("tools.yowasp.install") }.doClick()
        // The uv check reports later, so the test waits for the status text, after which Yowasp
        // still finds nothing installed.
        eventually { page.field<JBTextArea>("status").text == CysaraBundle.message("tools.uv.invalid", "$dir/none/uv") }
        assertFalse(Yowasp.isInstalled(dir.resolve("yowasp")))
    }

    @Test
    fun `cyclone fields report each file and folder state`() {
        val page = open()
        val qdz = page.field<JBTextArea>("cycloneQdzStatus")
        val good = dir.resolve("good.qdz").apply {
            // DeflaterOutputStream writes zlib data, which the qdz check accepts.
            writeBytes(ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write("device".toByteArray()) } }.toByteArray())
        }
        page.type("cycloneQdz", "$good")
        assertEquals(CysaraBundle.message("tools.cyclone.qdz.ok", good), qdz.text)
        val bad = dir.resolve("bad.qdz").apply { writeBytes("not zlib".toByteArray()) }
        page.type("cycloneQdz", "$bad")
        // Only the prefix is compared, since a detail follows it.
        assertTrue(qdz.text.startsWith(CysaraBundle.message("tools.cyclone.qdz.bad", "")))
        page.type("cycloneQdz", "$dir")
        assertEquals(CysaraBundle.message("tools.cyclone.flow.invalid", dir), qdz.text)

        val flow = page.field<JBTextArea>("cycloneFlowStatus")
        script(dir.resolve("flow/nextpnr-ep4ce6"), "")
        page.type("cycloneFlow", "$dir/flow")
        // With only nextpnr-ep4ce6 present, the status names ep4ce6_pack as missing.
        assertEquals(CysaraBundle.message("tools.cyclone.flow.missing", "ep4ce6_pack"), flow.text)
        script(dir.resolve("flow/ep4ce6_pack"), "")
        page.type("cycloneFlow", "$dir/flow/")
        // With both files present, the folder is accepted and echoed as typed, trailing slash
        // included.
        assertEquals(CysaraBundle.message("tools.cyclone.flow.ok", "$dir/flow/"), flow.text)
        page.type("cycloneFlow", "$good")
        assertEquals(CysaraBundle.message("tools.cyclone.flow.invalid", good), flow.text)
        Files.createDirectories(dir.resolve("yowasp"))
        Files.move(dir.resolve("flow"), dir.resolve("yowasp/openflow"))
        page.type("yowasp", "$dir/yowasp")
        page.type("cycloneFlow", "")
        // An empty flow field falls back to an openflow folder inside the YoWASP folder, and the
        // status names that YoWASP folder.
        assertEquals(CysaraBundle.message("tools.cyclone.flow.packaged", dir.resolve("yowasp")), flow.text)
    }

    /**
     * Flattens the tree depth first, with each component listed before its children.
     */
    private fun components(root: Container): List<java.awt.Component> =
        root.components.flatMap { listOf(it) + if (it is Container) components(it) else emptyList() }

    private fun texts(root: Container) = components(root).filterIsInstance<JBLabel>().map { it.text }
}
