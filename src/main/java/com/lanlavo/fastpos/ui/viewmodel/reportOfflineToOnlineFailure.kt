/*
 * Turns the message into an IllegalStateException inside a failed Result for the callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reportOfflineToOnlineFailure(onDone: (Result<String>) -> Unit, msg: String) {
    onDone(Result.failure(IllegalStateException(msg)))
}
