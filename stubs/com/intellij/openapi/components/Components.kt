// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.components

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)

interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}
