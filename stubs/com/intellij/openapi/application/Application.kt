// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()
        fun any() = ANY
    }
}

class Application internal constructor() {
    private val services = HashMap<Class<*>, Any>()

    // The stand-in IDE registers each service of the plug-in here.
    fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
        services[serviceClass] = instance
    }

    fun <T> getService(serviceClass: Class<T>): T =
        serviceClass.cast(services[serviceClass] ?: error("No service ${serviceClass.name}"))

    fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
    private val application = Application()
    fun getApplication() = application
}
