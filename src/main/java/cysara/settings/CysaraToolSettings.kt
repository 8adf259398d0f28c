/*
 * Keeps the tool settings and the lint-on-the-fly flag in one application-level state object,
 * which the IDE stores in cysara.xml and hands back through loadState.
 */
package cysara.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import cysara.core.ToolSettings

/** The plug-in's settings, kept by the IDE as an application service. */
@State(name = "CysaraToolSettings", storages = [Storage("cysara.xml")])
class CysaraToolSettings : PersistentStateComponent<CysaraToolSettings.Settings> {
    class Settings {
        var tools = ToolSettings()
        var lintOnTheFly = true
    }

    override var state = Settings()
        private set

    /**
     * The object the IDE loads replaces the whole state at once, not field by field.
     */
    override fun loadState(state: Settings) {
        this.state = state
    }

    val tools: ToolSettings get() = state.tools

    /**
     * Only the tools part is swapped, and lintOnTheFly keeps its value.
     */
    fun update(tools: ToolSettings) {
        state.tools = tools
    }

    companion object {
        fun getInstance(): CysaraToolSettings = ApplicationManager.getApplication().getService(CysaraToolSettings::class.java)
    }
}
