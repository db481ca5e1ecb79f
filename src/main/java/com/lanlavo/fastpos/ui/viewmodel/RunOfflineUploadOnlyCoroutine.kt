/*
 * Runs an offline upload for one user, mirrors its progress into the view model's flows, and
 * reports an OfflineSyncOutcome or an exception to onDone on the Main dispatcher. Both success and
 * failure clear the progress value and re-read pending counts before the callback runs, so neither
 * outcome leaves stale progress in the UI. Failures reach onDone as a failed Result through
 * RunOfflineUploadOnlyFailureCallback.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflinePendingCounts
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.offline.OfflineSyncOutcome
import com.lanlavo.fastpos.update.ManagerAppVersionProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RunOfflineUploadOnlyCoroutine(
    private val context: Context,
    private val userId: Int,
    private val viewModel: OrdersViewModel,
    private val onDone: (Result<OfflineSyncOutcome>) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val repo = OfflineRepository.get(context)
            // Each progress report updates both the progress flow and the pending counts it
            // carries while the upload is still running.
            val result = repo.runUploadOnly(userId) { p ->
                viewModel._offlineSyncProgress.value = p
                viewModel._offlinePendingCounts.value = p.pendingCounts
            }
            viewModel.clearOfflineReportsUiState()
            // Counts are zeroed here and replaced later by refreshOfflinePendingCounts.
            viewModel._offlinePendingCounts.value = OfflinePendingCounts.ZERO
            var msg = viewModel.buildOfflineUploadResultMessage(result)
            // The app update check runs only after an upload without errors.
            val updateReq = if (result.errors.isEmpty()) {
                ManagerAppVersionProbe.probeRequiredUpdate(context)
            } else {
                null
            }
            if (updateReq != null) {
                msg += " Необходима е актуализация на приложението."
            }
            viewModel._offlineSyncProgress.value = null
            viewModel.refreshOfflinePendingCounts(context)
            // The callback runs on Main so onDone can touch UI state. updateReq is null when the
            // upload had errors or when no update is required.
            withContext(Dispatchers.Main, RunOfflineUploadOnlySuccessCallback(onDone, OfflineSyncOutcome(msg, updateReq)))
        } catch (e: Exception) {
            // Cancellation is rethrown, so the coroutine stops instead of reporting it as an
            // upload failure.
            if (e is CancellationException) throw e
            viewModel._offlineSyncProgress.value = null
            viewModel.refreshOfflinePendingCounts(context)
            withContext(Dispatchers.Main, RunOfflineUploadOnlyFailureCallback(onDone, e))
        }
    }
}
