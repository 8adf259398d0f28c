/*
 * Polled cancellation: a lambda such as { false } fits it, and check throws CancellationException.
 */
package cysara.core

import java.util.concurrent.CancellationException

/** Asked between steps of long work; `check` ends the work once it says so. */
fun interface Cancellation {
    fun isCancelled(): Boolean

    fun check() {
        if (isCancelled()) throw CancellationException()
    }
}
