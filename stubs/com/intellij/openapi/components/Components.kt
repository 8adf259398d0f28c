// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.components

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)

// A property, as the plug-in overrides and reads `state`.
interface PersistentStateComponent<T> {
    val state: T?
    fun loadState(state: T)
}
