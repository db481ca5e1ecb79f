/*
 * Passes the captured exception to onDone as a failed Result. RunOfflineUploadOnlyCoroutine runs
 * it on the Main dispatcher when the upload throws.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.offline.OfflineSyncOutcome
import kotlinx.coroutines.CoroutineScope

internal class RunOfflineUploadOnlyFailureCallback(
    private val onDone: (Result<OfflineSyncOutcome>) -> Unit,
    private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onDone(Result.failure(e))
    }
}
