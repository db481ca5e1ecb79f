/*
 * Wraps the master-cache exception in a failed Result and hands it to the callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reportOfflineMasterCacheFailure(onDone: (Result<String>) -> Unit, e: Exception) {
    onDone(Result.failure(e))
}
