// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
