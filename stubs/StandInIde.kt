// The stand-in IDE that loads the plug-in: it reads plugin.xml and shows what the plug-in adds.
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.*
import com.intellij.openapi.wm.*
import java.util.ResourceBundle
import javax.swing.*
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** What plugin.xml registers; each action comes with its menu text. */
data class LoadedPlugin(
    val configurable: Class<out Configurable>,
    val settingsText: String,
    val tabFactories: List<WelcomeTabFactory>,
    val actions: List<Pair<String, AnAction>>,
)

fun loadPlugin(): LoadedPlugin {
    val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(LoadedPlugin::class.java.getResource("/META-INF/plugin.xml")!!.toString())
    fun tags(name: String) = xml.getElementsByTagName(name).let { list -> List(list.length) { list.item(it) as Element } }
    fun Element.create(attribute: String): Any = Class.forName(getAttribute(attribute)).getConstructor().newInstance()
    val bundle = ResourceBundle.getBundle(tags("resource-bundle")[0].textContent.trim())
    // Services first: the other classes may look them up as they are created.
    for (service in tags("applicationService").map { it.create("serviceImplementation") }) {
        // Each service is built here at load time, whereas IntelliJ creates application services
        // on first request.
        ApplicationManager.getApplication().registerService(service.javaClass, service)
    }
    /**
     * Only the first applicationConfigurable is used, whereas an IDE lists every one.
     */
    val settings = tags("applicationConfigurable")[0]
    return LoadedPlugin(
        Class.forName(settings.getAttribute("instance")).asSubclass(Configurable::class.java),
        bundle.getString(settings.getAttribute("key")),
        tags("welcomeTabFactory").map { it.create("implementation") as WelcomeTabFactory },
        tags("action").map { bundle.getString("action.${it.getAttribute("id")}.text") to it.create("class") as AnAction },
    )
}

fun main() {
    val plugin = loadPlugin()
    SwingUtilities.invokeLater {
        val tabs = JTabbedPane()
        for (tab in plugin.tabFactories.flatMap { it.createWelcomeTabs(object : WelcomeScreen {}, {}) }) {
            tabs.addTab(tab.title, tab.getAssociatedComponent())
        }
        val file = JMenu("File")
        file.add(plugin.settingsText).addActionListener {
            ShowSettingsUtil.getInstance().showSettingsDialog(null, plugin.configurable)
        }
        val tools = JMenu("Tools")
        val items = plugin.actions.map { (text, action) ->
            tools.add(text).apply { addActionListener { action.actionPerformed(AnActionEvent(Presentation())) } } to action
        }
        // As in an IDE, each action sets its state when its menu opens.
        tools.addChangeListener {
            if (tools.isSelected) for ((item, action) in items) {
                val p = Presentation().also { action.update(AnActionEvent(it)) }
                item.isVisible = p.isVisible
                item.isEnabled = p.isEnabled
            }
        }
        JFrame("Stand-in IDE").apply {
            jMenuBar = JMenuBar().apply { add(file); add(tools) }
            add(tabs)
            setSize(900, 700)
            defaultCloseOperation = JFrame.EXIT_ON_CLOSE
            isVisible = true
        }
    }
}
