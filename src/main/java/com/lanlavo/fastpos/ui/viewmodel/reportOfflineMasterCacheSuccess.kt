/*
 * Wraps the master-cache message in a successful Result and hands it to the callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal fun reportOfflineMasterCacheSuccess(onDone: (Result<String>) -> Unit, msg: String) {
    onDone(Result.success(msg))
}
