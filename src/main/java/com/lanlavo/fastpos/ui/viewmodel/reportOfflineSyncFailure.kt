/*
 * Wraps the sync exception in a failed Result and passes it to the callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.offline.OfflineSyncOutcome

internal fun reportOfflineSyncFailure(onDone: (Result<OfflineSyncOutcome>) -> Unit, e: Exception) {
    onDone(Result.failure(e))
}
