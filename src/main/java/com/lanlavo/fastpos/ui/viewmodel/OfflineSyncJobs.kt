/*
 * Runs three long offline-mode jobs of OrdersViewModel: a full sync, a refresh of the master-data
 * cache, and the switch from offline back to online. Each job writes OfflineRepository's progress
 * into _offlineSyncProgress and sets it back to null once it finishes or fails. It then switches
 * to Dispatchers.Main to hand the outcome to its callback. Cancellation is rethrown, so a
 * cancelled job never reports a failure, and any other exception becomes the failure report. Full
 * sync and the switch both refresh pending counts on either outcome, so the UI shows what still
 * waits to upload.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context
import com.lanlavo.fastpos.data.local.offline.OfflineRepository
import com.lanlavo.fastpos.offline.OfflineSyncOutcome
import com.lanlavo.fastpos.util.OfflineConnectionMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Body of OrdersViewModel.runOfflineFullSync; [onDone] runs once, on the main thread. */
internal suspend fun OrdersViewModel.runOfflineFullSyncImpl(
    context: Context,
    objectId: Int,
    userId: Int,
    onDone: (Result<OfflineSyncOutcome>) -> Unit,
) {
    try {
        val result = OfflineRepository.get(context).runFullSync(objectId, userId) { p ->
            _offlineSyncProgress.value = p
        }
        // Report screens' state is cleared only after the sync succeeds; a failed sync leaves it
        // as it was.
        clearOfflineReportsUiState()
        val msg = "Синхронизацията завърши. " + buildOfflineUploadResultMessage(result.upload) +
            " Стоки: ${result.pack.items.size}, партньори: ${result.pack.partners.size}."
        // Progress is cleared before the callback runs, so the progress UI is already gone when
        // the result arrives.
        _offlineSyncProgress.value = null
        refreshOfflinePendingCounts(context)
        withContext(Dispatchers.Main) { reportOfflineSyncSuccess(onDone, OfflineSyncOutcome(msg)) }
    } catch (e: Exception) {
        // Coroutine cancellation uses this exception type, so a cancelled sync rethrows instead of
        // being reported as a failure.
        if (e is CancellationException) throw e
        _offlineSyncProgress.value = null
        refreshOfflinePendingCounts(context)
        withContext(Dispatchers.Main) { reportOfflineSyncFailure(onDone, e) }
    }
}

/** Body of OrdersViewModel.refreshOfflineMasterCache. */
internal suspend fun OrdersViewModel.refreshOfflineMasterCacheImpl(context: Context, onDone: (Result<String>) -> Unit) {
    try {
        val r = OfflineRepository.get(context).refreshMasterDataCache { p -> _offlineSyncProgress.value = p }
        _offlineSyncProgress.value = null
        val msg = "Кешът е обновен: стоки ${r.itemsCount}, партньори ${r.partnersCount}, ценови правила ${r.priceRulesCount}."
        withContext(Dispatchers.Main) { reportOfflineMasterCacheSuccess(onDone, msg) }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        _offlineSyncProgress.value = null
        withContext(Dispatchers.Main) { reportOfflineMasterCacheFailure(onDone, e) }
    }
}

/** Body of OrdersViewModel.switchOfflineToOnline. */
internal suspend fun OrdersViewModel.switchOfflineToOnlineImpl(context: Context, userId: Int, onDone: (Result<String>) -> Unit) {
    // The probe answers false in offline mode: the mode goes back to offline when it fails.
    OfflineConnectionMode.set(context, OfflineConnectionMode.MODE_ONLINE)
    // When the probe fails, the mode goes back to offline and the job ends before anything is
    // uploaded.
    if (!isManagerReachableQuick(context)) {
        OfflineConnectionMode.set(context, OfflineConnectionMode.MODE_OFFLINE)
        withContext(Dispatchers.Main) {
            reportOfflineToOnlineFailure(onDone, "Няма връзка с Мениджъра. Офлайн режимът остава включен.")
        }
        return
    }
    try {
        // Only the outbox is uploaded here; each progress step also updates the pending counts
        // live.
        val result = OfflineRepository.get(context).runUploadOnly(userId) { p ->
            _offlineSyncProgress.value = p
            _offlinePendingCounts.value = p.pendingCounts
        }
        clearOfflineReportsUiState()
        // An open document was loaded from the offline cache: its data comes from the Manager again.
        val open = _newOrderState.value
        // Only a document that has rows is reloaded; with no selected object the id passed is -1.
        if (open.items.isNotEmpty()) reloadOrderAfterOfflineToOnline(context, open.selectedLocation?.id ?: -1)
        _offlineSyncProgress.value = null
        refreshOfflinePendingCounts(context)
        val msg = "Онлайн режим. " + buildOfflineUploadResultMessage(result)
        // The callback object is passed as withContext's block, so it is invoked on the main
        // thread.
        withContext(Dispatchers.Main, RunOfflineToOnlineSuccessCallback(onDone, msg))
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        _offlineSyncProgress.value = null
        refreshOfflinePendingCounts(context)
        withContext(Dispatchers.Main, RunOfflineToOnlineFailureCallback(onDone, e))
    }
}
