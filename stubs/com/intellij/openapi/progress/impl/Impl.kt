// Plain stand-in for the IDE's API, written for this project.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task

/**
 * The task is ignored and no progress appears anywhere.
 */
class BackgroundableProcessIndicator(task: Task.Backgroundable) : ProgressIndicator()
