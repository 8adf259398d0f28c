// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
