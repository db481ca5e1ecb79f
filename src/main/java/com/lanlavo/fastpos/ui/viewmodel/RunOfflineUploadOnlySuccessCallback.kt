/*
 * Passes a finished OfflineSyncOutcome, which holds the result message and any required update, to
 * onDone as a successful Result. RunOfflineUploadOnlyCoroutine runs it on the Main dispatcher.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.offline.OfflineSyncOutcome
import kotlinx.coroutines.CoroutineScope

internal class RunOfflineUploadOnlySuccessCallback(
    private val onDone: (Result<OfflineSyncOutcome>) -> Unit,
    private val outcome: OfflineSyncOutcome,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onDone(Result.success(outcome))
    }
}
