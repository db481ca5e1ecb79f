/*
 * Turns stored offline orders that are still waiting for upload into UI entries and publishes them
 * as the pending-orders state.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.google.gson.Gson
import com.lanlavo.fastpos.data.local.OfflineOrderRepository
import com.lanlavo.fastpos.data.model.CreateOperationDTO

import java.lang.reflect.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.collectPendingRows(
    scope: CoroutineScope,
    gson: Gson,
    pendingRowsListType: Type,
    list: List<OfflineOrderRepository.StoredOrder>
) {
    // Only entries with status PENDING or RETRY are kept, so a list with neither status publishes
    // an empty pending list.
    val pending = list
        .filter { it.status == "PENDING" || it.status == "RETRY" }
        .map { e ->
            val items = runCatching {
                // A payload that fails to parse, or parses to null, gives that order no rows
                // instead of failing the whole update.
                gson.fromJson<List<CreateOperationDTO>>(e.payloadJson, pendingRowsListType).orEmpty()
            }.getOrDefault(emptyList())
            PendingOrderUi(
                localId = e.id,
                localNumber = e.localNumber,
                createdAtEpochMs = e.createdAtEpochMs,
                serverDocumentNumber = e.serverDocumentNumber,
                status = e.status,
                retryCount = e.retryCount,
                lastError = e.lastError,
                rows = items
            )
        }

    // Parsing runs on the caller's dispatcher; only the state write switches to Main.
    withContext(Dispatchers.Main) {
        setPendingOrders(pending)
    }
}
