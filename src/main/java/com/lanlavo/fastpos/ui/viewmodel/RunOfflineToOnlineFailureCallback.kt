/*
 * Delivers the captured exception to onDone as a failed Result when this suspend block runs, and
 * ignores the scope.
 */
package com.lanlavo.fastpos.ui.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class RunOfflineToOnlineFailureCallback(
    private val onDone: (Result<String>) -> Unit,
    private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onDone(Result.failure(e))
    }
}
