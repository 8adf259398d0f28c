// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

class ModalityState {
    companion object { fun any() = ModalityState() }
}

class Application {
    private val services = HashMap<Class<*>, Any>()

    // Filled by the stand-in IDE.
    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) { services[serviceClass] = instance }
    fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getValue(serviceClass))
    /**
     * Ignores the modality state, which IntelliJ waits on.
     */
    fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
    private val application = Application()
    fun getApplication() = application
}
