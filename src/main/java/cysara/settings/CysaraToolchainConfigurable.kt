/*
 * Builds and runs a settings page for the toolchain: path fields for YoWASP, the OSS CAD Suite,
 * Wine, Quartus and the Cyclone files, one combo per known tool, and a lint checkbox. reset()
 * copies the stored ToolSettings into the widgets and then starts detect(), whose background task
 * hands results to showDetected on the UI thread. current() reads the widgets back into a copy of
 * the stored settings; isModified() compares that copy and apply() validates and saves it. Install
 * actions go through background(), which holds one slot in the installation reference, so only one
 * install runs at a time. A separate detection reference lets each detect() cancel the one before.
 */
package cysara.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import cysara.CysaraBundle
import cysara.core.Cancellation
import cysara.core.CycloneOpenFlow
import cysara.core.DefaultProcessRunner
import cysara.core.Host
import cysara.core.InstallLog
import cysara.core.JsonFiles
import cysara.core.ManagedPaths
import cysara.core.QuartusInstall
import cysara.core.ToolLocator
import cysara.core.ToolPackage
import cysara.core.ToolPackages
import cysara.core.ToolSettings
import cysara.core.WineRuntime
import cysara.core.Yowasp
import cysara.ep4ce6.Qdz

/** Tool-management settings page: OSS CAD Suite, detected tools and overrides. */
class CysaraToolchainConfigurable : Configurable {
    /** Fixed-size field whose text wraps, keeping the page resizable. */
    private fun wrappedText(value: String = ""): JBTextArea =
        object : JBTextArea(value) {
            // Reporting a preferred width of 1 lets the form stretch or shrink the area to the
            // column width, so a long line cannot widen the dialog; the height still comes from
            // the text area's own calculation.
            override fun getPreferredSize() = Dimension(1, super.getPreferredSize().height)
        }.apply {
            // Read-only, transparent and borderless so it reads like a label; the font and colour
            // fall back to the area's own when the look-and-feel keys are missing.
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            isOpaque = false
            border = JBUI.Borders.empty()
            font = UIManager.getFont("Label.font") ?: font
            foreground = UIManager.getColor("Label.foreground") ?: foreground
        }

    /**
     * An empty path marks the automatic entry, and toString is what the combo shows. For example,
     * ("src", "/opt/x/yosys", "0.40") renders as "src · 0.40  —  /opt/x/yosys", while ("", "", "")
     * shows only the automatic text, because its version is empty.
     */
    private data class ToolChoice(val source: String, val path: String, val version: String) {
        override fun toString(): String = if (path.isEmpty()) {
            CysaraBundle.message("tools.auto") + if (version.isNotEmpty()) "  →  $version" else ""
        } else {
            "$source${if (version.isNotEmpty()) " · $version" else ""}  —  $path"
        }
    }

    private val suite = TextFieldWithBrowseButton()
    private val yowasp = TextFieldWithBrowseButton()
    private val wineExecutable = TextFieldWithBrowseButton()
    private val winePrefix = TextFieldWithBrowseButton()
    private val quartusBin = TextFieldWithBrowseButton()
    /**
     * The three status areas are rewritten by refreshQuartus, refreshCycloneFlow and
     * refreshCycloneQdz, never by the user.
     */
    private val quartusStatus = wrappedText()
    private val cycloneFlow = TextFieldWithBrowseButton()
    private val cycloneFlowStatus = wrappedText()
    private val cycloneQdz = TextFieldWithBrowseButton()
    private val cycloneQdzStatus = wrappedText()
    private val lintOnTheFly = JBCheckBox(CysaraBundle.message("tools.lint.on.the.fly"))
    /**
     * Keyed by tool name and filled in ToolLocator.knownTools order; the linked map keeps that
     * order, so reset() walks the combos row by row.
     */
    private val choices = linkedMapOf<String, ComboBox<ToolChoice>>()
    /**
     * The small label under each tool name; showDetected replaces the "detecting" text with a
     * found count or a not-found message.
     */
    private val toolStatus = linkedMapOf<String, JBLabel>()
    /**
     * Shared message line for install actions; background threads write to it only through log().
     */
    private val status = wrappedText()
    /**
     * Holds the indicator of the running install, or null when idle; background() sets it and the
     * task's onFinished clears it.
     */
    val installation = AtomicReference<ProgressIndicator>()
    /**
     * Holds the indicator of the newest detection, so a later detect() or disposeUIResources() can
     * cancel it.
     */
    private val detection = AtomicReference<ProgressIndicator>()
    /**
     * Parent for the file choosers; cleared on dispose.
     */
    private var panel: JComponent? = null

    /**
     * Looked up on each access rather than cached in a field.
     */
    private val settings get() = CysaraToolSettings.getInstance()

    override fun getDisplayName(): String = CysaraBundle.message("settings.toolchain.name")

    /** Validate the Cyclone QDZ file in place; an empty field falls back to the environment. */
    private fun refreshCycloneQdz() {
        // orEmpty turns an unset variable into "", so a blank field with no variable reaches the
        // "unset" branch.
        val configured = cycloneQdz.text.trim().ifBlank { System.getenv("CYSARA_CYCLONE_QDZ").orEmpty() }
        cycloneQdzStatus.text = when {
            configured.isBlank() -> CysaraBundle.message("tools.cyclone.qdz.unset")
            // A missing path or a directory counts as invalid and reuses the flow's message.
            // Otherwise Qdz.problem returns a problem text, or null when the file is accepted.
            !Path.of(configured).isRegularFile() ->
                CysaraBundle.message("tools.cyclone.flow.invalid", configured)
            else -> Qdz.problem(Path.of(configured))
                ?.let { CysaraBundle.message("tools.cyclone.qdz.bad", it) }
                ?: CysaraBundle.message("tools.cyclone.qdz.ok", configured)
        }
    }

    /** Validate the Cyclone openFlow folder in place. */
    private fun refreshCycloneFlow() {
        // An empty setting falls back to this environment variable.
        val configured = cycloneFlow.text.trim().ifBlank { System.getenv("CYSARA_EP4CE6_FLOW").orEmpty() }
        // Built from the typed fields without the combo choices; it is only used for the
        // missingFiles check in the last branch.
        val flow = CycloneOpenFlow(DefaultProcessRunner(), ToolLocator(current(withToolOverrides = false)))
        // An empty YoWASP field uses the default folder, the same fallback as installYowasp, so
        // the packaged check still works.
        val yowaspRoot = yowasp.text.trim().ifEmpty { ToolSettings.defaultYowaspDirectory.toString() }.let(Path::of)
        // Order matters. First comes a blank field with a packaged openFlow, then a blank field
        // without one, then a typed path. For a typed path, an empty missingFiles list gives the
        // ok text, a non-empty one lists the names joined by commas, and any exception (such as an
        // unparsable path) gives the invalid text.
        cycloneFlowStatus.text = when {
            configured.isBlank() && Yowasp.hasOpenFlow(yowaspRoot) ->
                // The packaged openFlow in the YoWASP folder is used.
                CysaraBundle.message("tools.cyclone.flow.packaged", yowaspRoot)
            configured.isBlank() -> CysaraBundle.message("tools.cyclone.flow.unset")
            else -> runCatching { flow.missingFiles(Path.of(configured)) }
                .map { missing ->
                    if (missing.isEmpty()) CysaraBundle.message("tools.cyclone.flow.ok", configured)
                    else CysaraBundle.message("tools.cyclone.flow.missing", missing.joinToString())
                }
                .getOrElse { CysaraBundle.message("tools.cyclone.flow.invalid", configured) }
        }
    }

    /**
     * Wires every listener first, then lays out the form, then calls reset() to fill it. The
     * returned scroll pane is kept in panel.
     */
    override fun createComponent(): JComponent {
        listOf(yowasp, suite, wineExecutable, winePrefix, quartusBin, cycloneFlow, cycloneQdz).forEach {
            // A shared column count gives all path fields the same starting width.
            it.textField.columns = 36
        }
        // The chooser accepts only .qdz files; the empty-field hint names the environment variable
        // used as the fallback.
        cycloneQdz.addBrowseFolderListener(null, FileChooserDescriptorFactory
            .createSingleFileDescriptor("qdz")
            .withTitle(CysaraBundle.message("tools.cyclone.qdz")))
        (cycloneQdz.textField as? JBTextField)?.emptyText?.text =
            CysaraBundle.message("tools.cyclone.flow.env", "CYSARA_CYCLONE_QDZ")
        // Every edit, typed or picked, revalidates at once.
        cycloneQdz.textField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(event: DocumentEvent) = refreshCycloneQdz()
        })
        cycloneFlow.addBrowseFolderListener(null, FileChooserDescriptorFactory
            .createSingleFolderDescriptor()
            .withTitle(CysaraBundle.message("tools.cyclone.flow")))
        (cycloneFlow.textField as? JBTextField)?.emptyText?.text =
            CysaraBundle.message("tools.cyclone.flow.env", "CYSARA_EP4CE6_FLOW")
        cycloneFlow.textField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(event: DocumentEvent) = refreshCycloneFlow()
        })
        // The hint shows the default folder that an empty field falls back to.
        yowasp.addBrowseFolderListener(null, FileChooserDescriptorFactory
            .createSingleFolderDescriptor()
            .withTitle(CysaraBundle.message("tools.yowasp.dir")))
        (yowasp.textField as? JBTextField)?.emptyText?.text =
            ToolSettings.defaultYowaspDirectory.toString()
        suite.addBrowseFolderListener(null, FileChooserDescriptorFactory
            .createSingleFolderDescriptor()
            .withTitle(CysaraBundle.message("tools.suite.dir")))
        // GridBag rows: label column fixed, combo column stretches with the dialog width.
        val toolsPanel = JPanel(GridBagLayout())
        val gbc = GridBagConstraints()
        gbc.insets = JBUI.insets(3)
        gbc.anchor = GridBagConstraints.WEST
        // One row per known tool; the index becomes the GridBag row.
        ToolLocator.knownTools.forEachIndexed { row, tool ->
            val label = JPanel(BorderLayout())
            label.add(JBLabel(tool).apply { font = font.deriveFont(java.awt.Font.BOLD) }, BorderLayout.NORTH)
            // Placeholder text until showDetected reports this tool.
            val detected = JBLabel(CysaraBundle.message("tools.detecting"))
                .apply { setComponentStyle(UIUtil.ComponentStyle.SMALL); foreground = UIUtil.getContextHelpForeground() }
            toolStatus[tool] = detected
            label.add(detected, BorderLayout.SOUTH)
            label.isOpaque = false
            val combo = ComboBox<ToolChoice>().apply {
                // The prototype fixes the combo's preferred width from a sample item instead of
                // the longest entry, so long detected paths do not widen the dialog.
                prototypeDisplayValue = ToolChoice(CysaraBundle.message("tools.custom"),
                    "…/quartus/bin64/quartus_sh.exe", "")
            }
            // The combo may truncate long paths, so the selected path is also shown as a tooltip.
            choices[tool] = combo
            // Automatic entries have an empty path, and ifEmpty turns that into null so no tooltip
            // is shown.
            combo.addActionListener { combo.toolTipText = (combo.selectedItem as? ToolChoice)?.path.orEmpty().ifEmpty { null } }
            val browse = JButton(CysaraBundle.message("tools.browse"))
            browse.addActionListener {
                // Cancelling the chooser returns null and leaves the combo unchanged.
                val file = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                    .withTitle(CysaraBundle.message("tools.choose.executable", tool)), null, null) ?: return@addActionListener
                val choice = ToolChoice(CysaraBundle.message("tools.custom"), file.path, "")
                // The picked file becomes a "custom" entry and is selected, so current() stores it
                // as this tool's override.
                combo.addItem(choice)
                combo.selectedItem = choice
            }
            // One GridBagConstraints object is reused for every cell; GridBagLayout copies it on
            // add, so later changes do not move earlier cells.
            gbc.gridy = row
            gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE
            toolsPanel.add(label, gbc)
            gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL
            toolsPanel.add(combo, gbc)
            gbc.gridx = 2; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE
            toolsPanel.add(browse, gbc)
        }
        // Wine is picked as a single file, not a folder.
        wineExecutable.addBrowseFolderListener(null, FileChooserDescriptorFactory
            .createSingleFileNoJarsDescriptor()
            .withTitle(CysaraBundle.message("tools.quartus.wine.executable")))
        (wineExecutable.textField as? JBTextField)?.emptyText?.text =
            CysaraBundle.message("tools.quartus.wine.managed")
        winePrefix.addBrowseFolderListener(null, FileChooserDescriptorFactory
            .createSingleFolderDescriptor()
            .withTitle(CysaraBundle.message("tools.quartus.prefix")))
        (winePrefix.textField as? JBTextField)?.emptyText?.text =
            CysaraBundle.message("tools.quartus.prefix.managed")
        quartusBin.addBrowseFolderListener(null, FileChooserDescriptorFactory
            .createSingleFolderDescriptor()
            .withTitle(CysaraBundle.message("tools.quartus.bin")))
        (quartusBin.textField as? JBTextField)?.emptyText?.text =
            CysaraBundle.message(if (Host.isWindows) "tools.quartus.bin.detect" else "tools.quartus.bin.managed")
        // One listener is shared by three fields, because the Quartus status depends on all of
        // them.
        val quartusChanged = object : DocumentAdapter() {
            override fun textChanged(event: DocumentEvent) = refreshQuartus()
        }
        wineExecutable.textField.document.addDocumentListener(quartusChanged)
        winePrefix.textField.document.addDocumentListener(quartusChanged)
        quartusBin.textField.document.addDocumentListener(quartusChanged)
        val quartus = FormBuilder.createFormBuilder()
            .addSeparator()
            .addComponent(wrappedText(CysaraBundle.message(
                if (Host.isWindows) "tools.quartus.intro.windows" else "tools.quartus.intro")))
        // The Wine fields join the form only off Windows; they still exist and are still read by
        // current().
        if (!Host.isWindows) {
            quartus.addLabeledComponent(CysaraBundle.message("tools.quartus.wine.executable"), wineExecutable)
                .addLabeledComponent(CysaraBundle.message("tools.quartus.prefix"), winePrefix)
        }
        // The whole Quartus block is hidden when QuartusInstall.supported is false, matching the
        // early return in refreshQuartus. Its cancel button and the suite row's cancel button both
        // cancel the same installation slot.
        val quartusPanel = quartus
            .addLabeledComponent(CysaraBundle.message("tools.quartus.bin"), quartusBin)
            .addComponentToRightColumn(buttonRow(
                actionButton(if (Host.isWindows) "tools.quartus.install.windows" else "tools.quartus.install", ::installQuartus),
                actionButton("tools.quartus.launch", ::launchQuartus),
                actionButton("tools.quartus.logs", ::openLogs),
                actionButton("tools.cancel.install") { installation.get()?.cancel() }))
            .addComponent(quartusStatus)
            .panel.apply { isVisible = QuartusInstall.supported }
        // Top to bottom: intro, YoWASP and suite rows with their install buttons, the shared
        // status line, the Quartus block, the Cyclone files, detection, the tool rows and the lint
        // option. A filler at the end takes the spare height.
        val content = FormBuilder.createFormBuilder()
            .addComponent(wrappedText(CysaraBundle.message("tools.intro")))
            .addSeparator()
            .addLabeledComponent(CysaraBundle.message("tools.yowasp.dir"), yowasp)
            .addComponentToRightColumn(buttonRow(actionButton("tools.yowasp.install", ::installYowasp)))
            .addLabeledComponent(CysaraBundle.message("tools.suite.dir"), suite)
            .addComponentToRightColumn(buttonRow(
                actionButton("tools.package.offline") { installPackage(false) },
                actionButton("tools.package.online") { installPackage(true) },
                actionButton("tools.cancel.install") { installation.get()?.cancel() }))
            .addComponent(status)
            .addComponent(quartusPanel)
            .addSeparator()
            .addComponent(wrappedText(CysaraBundle.message("tools.cyclone.intro")))
            .addLabeledComponent(CysaraBundle.message("tools.cyclone.qdz"), cycloneQdz)
            .addComponent(cycloneQdzStatus)
            .addLabeledComponent(CysaraBundle.message("tools.cyclone.flow"), cycloneFlow)
            .addComponent(cycloneFlowStatus)
            .addSeparator()
            .addComponent(buttonRow(
                JBLabel(CysaraBundle.message("tools.detection")),
                actionButton("tools.redetect", ::detect),
            ))
            .addComponent(JBLabel(CysaraBundle.message("tools.detection.hint")).apply {
                // Uses the same muted colour as the per-tool detection labels.
                foreground = UIUtil.getContextHelpForeground()
            })
            .addComponent(toolsPanel)
            .addSeparator()
            .addComponent(lintOnTheFly)
            .addComponentFillVertically(JPanel(), 0)
            .panel
        // Runs after the document listeners are attached, so setting the texts also triggers the
        // refreshes. reset() then starts the first detection.
        reset()

        // The scroll pane is stored in panel as the parent for the file choosers.
        return JBScrollPane(content).apply { border = JBUI.Borders.empty() }.also { panel = it }
    }

    /**
     * Starts from a copy of the stored settings, so fields this page does not show keep their
     * stored values. detect() and refreshCycloneFlow pass false, which leaves the combo selections
     * out.
     */
    private fun current(withToolOverrides: Boolean = true): ToolSettings {
        val stored = settings.tools
        return stored.copy(
            suiteDirectory = suite.text.trim(),
            yowaspDirectory = yowasp.text.trim(),
            // The Wine executable is always stored as an override when one is typed.
            overrides = buildMap {
                if (withToolOverrides) {
                    // For example, a "yosys" combo showing "/opt/yosys" adds "yosys" to
                    // "/opt/yosys"; automatic entries have empty paths and are skipped.
                    putAll(choices.mapNotNull { (tool, combo) ->
                        (combo.selectedItem as? ToolChoice)?.path?.takeIf(String::isNotEmpty)?.let { tool to it }
                    }.toMap())
                }
                // Written last, so a typed Wine path wins over any combo entry under the same key.
                wineExecutable.text.trim().takeIf(String::isNotEmpty)?.let { put("wine", it) }
            },
            winePrefix = winePrefix.text.trim(),
            quartusBinDirectory = quartusBin.text.trim(),
            cycloneFlowDirectory = cycloneFlow.text.trim(),
            cycloneQdz = cycloneQdz.text.trim(),
        )
    }

    /**
     * Compares the edited copy field by field with what is stored; the lint flag lives in
     * settings.state, not in ToolSettings.
     */
    override fun isModified(): Boolean {
        val stored = settings.tools
        val edited = current()
        return stored.suiteDirectory != edited.suiteDirectory ||
            stored.winePrefix != edited.winePrefix ||
            stored.quartusBinDirectory != edited.quartusBinDirectory ||
            stored.yowaspDirectory != edited.yowaspDirectory ||
            stored.cycloneFlowDirectory != edited.cycloneFlowDirectory ||
            stored.cycloneQdz != edited.cycloneQdz ||
            stored.overrides != edited.overrides ||
            settings.state.lintOnTheFly != lintOnTheFly.isSelected
    }

    override fun apply() {
        // While an install holds the slot, saving is refused; the settings dialog shows the
        // exception's message.
        if (installation.get() != null) throw ConfigurationException(CysaraBundle.message("tools.wait.install"))
        // A concrete Wine path is accepted only when it can actually start.
        val selectedWine = wineExecutable.text.trim()
        if (selectedWine.isNotEmpty() &&
            WineRuntime(current()).executable() == null) {
            throw ConfigurationException(CysaraBundle.message("tools.quartus.wine.invalid", selectedWine))
        }
        val quartus = quartusBin.text.trim()
        // A typed Quartus folder must be absolute, must exist as a directory and must have no
        // missing files. Any exception, such as an unparsable path, counts as invalid. A relative
        // "quartus/bin" fails at isAbsolute.
        if (quartus.isNotEmpty() && !runCatching {
            val root = Path.of(quartus)
            root.isAbsolute && root.isDirectory() &&
                QuartusInstall.forCurrent(current()).missingFiles().isEmpty()
        }.getOrDefault(false)) {
            throw ConfigurationException(CysaraBundle.message("tools.quartus.bin.invalid", quartus))
        }
        // Saved only after both checks pass; the lint flag is stored separately.
        settings.update(current())
        settings.state.lintOnTheFly = lintOnTheFly.isSelected
    }

    /**
     * The inverse of current(): stored values go back into the widgets, and the "wine" override
     * fills the Wine field.
     */
    override fun reset() {
        val stored = settings.tools
        yowasp.text = stored.yowaspDirectory
        suite.text = stored.suiteDirectory
        wineExecutable.text = stored.overrides["wine"].orEmpty()
        winePrefix.text = stored.winePrefix
        quartusBin.text = stored.quartusBinDirectory
        cycloneFlow.text = stored.cycloneFlowDirectory
        cycloneQdz.text = stored.cycloneQdz
        // Called directly because setting a field to the text it already holds fires no document
        // event.
        refreshQuartus()
        refreshCycloneFlow()
        refreshCycloneQdz()
        lintOnTheFly.isSelected = settings.state.lintOnTheFly
        // Seed each combo with the configured override so it shows up immediately.
        for ((tool, combo) in choices) {
            // Each combo is rebuilt with the automatic entry, plus the stored override (selected)
            // when there is one; showDetected later keeps that override even if detection misses
            // it.
            combo.removeAllItems()
            combo.addItem(ToolChoice("", "", ""))
            stored.overrides[tool]?.takeIf(String::isNotBlank)?.let { path ->
                val choice = ToolChoice(CysaraBundle.message("tools.custom"), path, "")
                combo.addItem(choice)
                combo.selectedItem = choice
            }
        }
        // Started last, so the locator reads the fields that were just filled and showDetected
        // finds the seeded overrides among the combo items.
        detect()
    }

    /** Populate every combo with what is actually runnable on this machine. */
    fun detect() {
        // Cancels and forgets any earlier detection, so results from an old run stop arriving.
        detection.getAndSet(null)?.cancel()
        // The locator is built on the UI thread from the current fields, before the background
        // thread starts.
        val locator = ToolLocator(current(withToolOverrides = false))
        val task = object : Task.Backgroundable(null,
            CysaraBundle.message("tools.detecting"), true) {
            // The indicator is made together with the task, so it can be stored in detection
            // before the task runs.
            val own = BackgroundableProcessIndicator(this)

            override fun run(indicator: ProgressIndicator) {
                val runner = DefaultProcessRunner()
                // For each tool: check for cancellation, list candidates, then query each
                // candidate's version; the version callback stops early on cancel. A
                // CancellationException ends the loop quietly, and tools already reported keep
                // their results.
                try { for (tool in ToolLocator.knownTools) {
                    indicator.checkCanceled()
                    val found = locator.candidates(tool).map {
                        ToolChoice(it.source, it.path,
                            ToolLocator.version(runner, tool, it.path) { indicator.isCanceled })
                    }
                    // Each tool's results reach the UI on their own. ModalityState.any() lets them
                    // run while the modal settings dialog is open.
                    ApplicationManager.getApplication().invokeLater({ showDetected(tool, found) }, ModalityState.any())
                } } catch (_: CancellationException) { }
            }

            // Clears the slot only while it still holds this detection, so a newer one stays cancellable.
            override fun onFinished() { detection.compareAndSet(own, null) }
        }
        // Stored before queuing, so the next detect() cancels this one even before it starts.
        detection.set(task.own)
        // The task is started with the stored indicator, so cancelling detection cancels this run.
        ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, task.own)
    }

    private fun showDetected(tool: String, found: List<ToolChoice>) {
        val combo = choices[tool] ?: return
        // The current items and selection are read before the combo is cleared, because
        // removeAllItems discards both.
        val existing = (0 until combo.itemCount).map { combo.getItemAt(it) }
        val selected = (combo.selectedItem as? ToolChoice)?.path.orEmpty()
        // Keep whatever the user configured, even when re-detection no longer offers it,
        // so simply opening this dialog cannot silently discard a setting.
        val configured = existing.filter {
            it.path.isNotEmpty() && found.none { candidate -> candidate.path == it.path }
        }
        // Summarises the first candidate in the automatic entry. ("src", path, "0.40") gives "src
        // · 0.40", and an empty version gives "src · ", which trimEnd cuts to "src". With no
        // candidates, the entry shows the not-found text.
        val autoChoice = found.firstOrNull().let { first ->
            ToolChoice("", "", first?.let { "${it.source} · ${it.version}".trimEnd(' ', '·') }
                ?: CysaraBundle.message("tools.not.found"))
        }
        combo.removeAllItems()
        (listOf(autoChoice) + found + configured).forEach(combo::addItem)
        // The selection is restored by path. An empty remembered path matches the automatic entry
        // first, so "automatic" stays selected; a path that no item has also falls back to it.
        combo.selectedItem = (listOf(autoChoice) + found + configured).firstOrNull { it.path == selected } ?: autoChoice
        // The label shows how many candidates were found.
        toolStatus[tool]?.let { label ->
            label.text = if (found.isEmpty()) CysaraBundle.message("tools.not.found")
                else CysaraBundle.message("tools.found", found.size)
            // Missing tools are shown in red, except make, c++ and uv.
            label.foreground = if (found.isEmpty() && tool != "make" && tool != "c++" && tool != "uv")
                JBColor.RED else UIUtil.getContextHelpForeground()
        }
    }

    /**
     * May be called from any thread: the text is set on the UI thread, and each call replaces the
     * previous line.
     */
    fun log(line: String) = ApplicationManager.getApplication().invokeLater({ status.text = line }, ModalityState.any())

    /**
     * Built from the fields as they are at each call, so it reflects unsaved edits.
     */
    private fun quartusInstall() = QuartusInstall.forCurrent(current())

    /** Show the Quartus installation status for this host. */
    private fun refreshQuartus() {
        // Nothing is shown on hosts where Quartus is unsupported; the Quartus panel is hidden
        // there too.
        if (!QuartusInstall.supported) return
        if (Host.isWindows) {
            val install = quartusInstall()
            // missingFiles may throw on a bad path; the failure takes the last branch.
            val missing = runCatching { install.missingFiles() }
            val text = when {
                // Complete install means ✓ with its bin folder. A successful check with a blank
                // field means Quartus was not found. Anything else means the typed folder is
                // invalid.
                missing.getOrNull()?.isEmpty() == true -> "✓ ${install.binDirectory}"
                missing.isSuccess && quartusBin.text.isBlank() ->
                    "✗ ${CysaraBundle.message("tools.quartus.windows.missing")}"
                else -> "✗ ${CysaraBundle.message("tools.quartus.bin.invalid", quartusBin.text.trim())}"
            }
            quartusStatus.text = CysaraBundle.message("tools.quartus.status.windows", text)
            return
        }

        // Off Windows, the status has three parts: Rosetta, the Wine executable and the Quartus
        // files.
        val wine = WineRuntime(current())
        val install = QuartusInstall(wine)
        val selectedWine = wineExecutable.text.trim()
        val winePath = wine.executable()
        val files = runCatching { install.missingFiles() }.getOrNull()
        // Rosetta is only reported here; installQuartus refuses to start without it.
        val rosetta = if (WineRuntime.rosettaInstalled()) "✓"
            else "✗ ${CysaraBundle.message("tools.quartus.rosetta.missing")}"
        // Distinguish three states: no explicit executable, a valid override,
        // and a configured executable that cannot start.
        val wineText = when {
            selectedWine.isNotEmpty() && winePath == null ->
                "✗ ${CysaraBundle.message("tools.quartus.wine.invalid", selectedWine)}"
            else -> winePath?.let { "✓ $it" } ?: "✗"
        }
        // The first branch catches an empty list, so files.first() in the second branch always has
        // an element.
        val binText = when {
            files?.isEmpty() == true -> "✓ ${install.binDirectory}"
            files != null && quartusBin.text.isBlank() -> "✗ ${files.first()}"
            else -> "✗ ${CysaraBundle.message("tools.quartus.bin.invalid", quartusBin.text.trim())}"
        }
        quartusStatus.text = CysaraBundle.message("tools.quartus.status", rosetta, wineText, binText)
    }

    /**
     * Guards run in order: custom folder, Rosetta, licence dialog, installer folder. Each one can
     * end the action before any background work starts.
     */
    private fun installQuartus() {
        if (quartusBin.text.isNotBlank()) {
            // A custom Quartus folder is configured, so no managed installation is made.
            status.text = CysaraBundle.message("tools.quartus.bin.install.managed")
            return
        }
        // Outside Windows, Quartus needs Rosetta to run.
        if (!Host.isWindows && !WineRuntime.rosettaInstalled()) {
            status.text = WineRuntime.ROSETTA_MESSAGE
            return
        }
        // Continues only when the user presses the accept button.
        if (Messages.showOkCancelDialog(null,
                CysaraBundle.message("tools.quartus.eula"),
                CysaraBundle.message("tools.quartus.eula.title"),
                CysaraBundle.message("tools.quartus.eula.accept"),
                Messages.getCancelButton(), Messages.getQuestionIcon()) != Messages.OK) return
        // Cancelling the folder chooser stops here with nothing started.
        val installer = FileChooser.chooseFile(FileChooserDescriptorFactory
            .createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.quartus.installer.dir")),
            panel, null, null)?.toNioPath() ?: return
        // The install object is built from the fields on the UI thread, before the background work
        // begins.
        val quartus = quartusInstall()
        background(CysaraBundle.message(
            if (Host.isWindows) "tools.quartus.install.windows" else "tools.quartus.install")) { indicator -> try {
            // Each progress line goes both to the progress indicator and to the status line; the
            // cancel check polls the indicator.
            quartus.install(installer, { text -> indicator.text2 = text; log(text) },
                { indicator.isCanceled })
            log(CysaraBundle.message("tools.install.done"))
        } finally {
            // The status refresh runs in finally, so it happens after success, failure or cancel
            // alike.
            ApplicationManager.getApplication().invokeLater({ refreshQuartus() }, ModalityState.any())
        } }
    }

    /**
     * Launch errors show in the status line instead of propagating.
     */
    private fun launchQuartus() { try { quartusInstall().launchGui() } catch (error: Exception) { status.text = error.message ?: error.toString() } }

    /**
     * The folder is created first so the open call has something to show; any failure to open it
     * is ignored.
     */
    private fun openLogs() { ManagedPaths.logs.toFile().mkdirs(); runCatching { Desktop.getDesktop().open(ManagedPaths.logs.toFile()) } }

    private fun installYowasp() {
        // An empty field installs into the default folder shown as the field's hint.
        val root = yowasp.text.trim().ifEmpty { ToolSettings.defaultYowaspDirectory.toString() }
        // The fields are read on the UI thread, before the background work starts.
        val edited = current()
        // Only values read before this point are used inside the background lambda.
        background(CysaraBundle.message("tools.yowasp.install")) { indicator ->
            // Use the uv the user picked, and report it when that choice cannot be found.
            val configured = edited.overrides["uv"]?.takeIf(String::isNotBlank)
            val tools = ToolLocator(edited)
            val uv = configured?.let { chosen ->
                tools.find("uv") ?: throw FileNotFoundException(
                    CysaraBundle.message("tools.uv.invalid", chosen))
            } ?: tools.find("uv")
            Yowasp.install(DefaultProcessRunner(), Path.of(root),
                log = { text -> indicator.text2 = text; log(text) }, cancelled = { indicator.isCanceled },
                uv = uv)
            log(CysaraBundle.message("tools.install.done"))
            // After a successful install, detection runs again on the UI thread so the new tools
            // appear in the combos.
            ApplicationManager.getApplication().invokeLater({ detect() }, ModalityState.any())
        }
    }

    /**
     * Steps: choose a manifest, check its version, get the archive (a temporary download path or a
     * chosen file), choose a destination, then install in the background. Any cancelled chooser
     * ends the action.
     */
    private fun installPackage(download: Boolean) {
        val manifest = FileChooser.chooseFile(FileChooserDescriptorFactory
            .createSingleFileDescriptor("json").withTitle(CysaraBundle.message("tools.package.manifest")),
            panel, null, null) ?: return
        val pkg = try {
            JsonFiles.read(manifest.toNioPath(), ToolPackage.serializer())
        } catch (error: Exception) {
            // A manifest that cannot be read or parsed shows its error message and stops.
            status.text = error.message
            return
        }
        // The version names the install folder, so it must be a plain file name.
        if (!Regex("^[a-zA-Z0-9._-]+\$").matches(pkg.version) || pkg.version == "." || pkg.version == "..") {
            status.text = CysaraBundle.message("tools.package.bad.version")
            return
        }
        // The random UUID keeps each download's name separate. The extension follows the URL:
        // ".zip" when it ends so (any case), otherwise ".tgz".
        val archive = if (download) {
            // Downloads go to a temporary file that is deleted once the installation ends.
            Path.of(System.getProperty("java.io.tmpdir"),
                "cysara-package-${UUID.randomUUID()}" +
                    if (pkg.url.endsWith(".zip", ignoreCase = true)) ".zip" else ".tgz")
        } else {
            FileChooser.chooseFile(FileChooserDescriptorFactory
                .singleFile()
                .withExtensionFilter(CysaraBundle.message("tools.package.archive"), "zip", "tgz", "gz")
                .withTitle(CysaraBundle.message("tools.package.archive")),
                panel, null, null)?.toNioPath() ?: return
        }
        // The package is unpacked into a new subfolder of the folder chosen here.
        val parent = FileChooser.chooseFile(FileChooserDescriptorFactory
            .createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.package.destination")),
            panel, null, null)?.toNioPath() ?: return
        // The temporary download is deleted in finally, after success, failure or cancel. A chosen
        // local archive is never deleted.
        background(CysaraBundle.message("tools.package.installing")) { indicator -> try {
            val cancelled = Cancellation { indicator.isCanceled }
            // Record this installation in the install log.
            val installed = InstallLog.run("oss-cad-suite", ::log) { report ->
                report("${pkg.version} ${pkg.platform} " +
                    "${if (download) pkg.url else archive} → $parent")
                // Only downloads fetch first; both paths then install from the same archive path.
                if (download) ToolPackages.download(pkg, archive, report, cancelled)
                // Version "1.2" installs into <destination>/cysara-tools-1.2.
                ToolPackages.install(pkg, archive, parent.resolve("cysara-tools-${pkg.version}"), report, cancelled)
            }
            // The suite field gets the installed folder on the UI thread, then detection runs
            // again.
            ApplicationManager.getApplication().invokeLater({ suite.text = installed.toString(); detect() },
                ModalityState.any())
            // Logged only when the installation did not throw.
            log(CysaraBundle.message("tools.install.done"))
        } finally { if (download) Files.deleteIfExists(archive) } }
    }

    /**
     * Runs work on a cancellable background task and reports its outcome through log(); callers
     * must call it on the UI thread.
     */
    private fun background(title: String, work: (ProgressIndicator) -> Unit) {
        // A request made while another install holds the slot is dropped without a message.
        if (installation.get() != null) return
        val task = object : Task.Backgroundable(null, title, true) {
            override fun run(indicator: ProgressIndicator) {
                // Both cancellation types are logged as "cancelled"; any other exception logs its
                // message, or its string form when the message is null.
                try { work(indicator) }
                catch (_: com.intellij.openapi.progress.ProcessCanceledException) { log(CysaraBundle.message("tools.install.cancelled")) }
                catch (_: CancellationException) { log(CysaraBundle.message("tools.install.cancelled")) }
                catch (error: Exception) { log(error.message ?: error.toString()) }
            }
            // onFinished frees the slot after success, failure or cancel alike.
            override fun onFinished() { installation.set(null) }
        }
        // The slot is taken here on the UI thread, before queuing, so a second request or apply()
        // made before the task starts is refused too.
        val indicator = BackgroundableProcessIndicator(task)
        installation.set(indicator)
        // The task starts with the same indicator that sits in the slot, so the cancel buttons and
        // disposeUIResources() can stop it.
        ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator)
    }

    /**
     * Closing the page cancels detection and any running install. The install slot is cleared
     * later by the task's own onFinished.
     */
    override fun disposeUIResources() {
        detection.getAndSet(null)?.cancel()
        installation.get()?.cancel()
        panel = null
    }

    /**
     * Left-aligned row with no gaps from the layout; an 8-pixel strut follows every component,
     * including the last.
     */
    private fun buttonRow(vararg buttons: JComponent): JPanel =
        JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            buttons.forEach { add(it); add(Box.createHorizontalStrut(8)) }
        }

    /**
     * Buttons take their text from the bundle key.
     */
    private fun actionButton(key: String, action: () -> Unit) =
        JButton(CysaraBundle.message(key)).apply { addActionListener { action() } }
}
