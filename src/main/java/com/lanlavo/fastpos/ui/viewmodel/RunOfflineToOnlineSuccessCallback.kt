/*
 * Delivers the captured message to onDone as a successful Result when this suspend block runs, and
 * ignores the scope.
 */
package com.lanlavo.fastpos.ui.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class RunOfflineToOnlineSuccessCallback(
    private val onDone: (Result<String>) -> Unit,
    private val msg: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onDone(Result.success(msg))
    }
}
