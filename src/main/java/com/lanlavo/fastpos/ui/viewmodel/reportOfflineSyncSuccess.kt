/*
 * Wraps the sync outcome in a successful Result and passes it to the completion callback.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.offline.OfflineSyncOutcome

internal fun reportOfflineSyncSuccess(onDone: (Result<OfflineSyncOutcome>) -> Unit, outcome: OfflineSyncOutcome) {
    onDone(Result.success(outcome))
}
