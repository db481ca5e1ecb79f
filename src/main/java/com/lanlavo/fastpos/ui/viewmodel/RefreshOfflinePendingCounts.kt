/*
 * Reloads offline queue statistics from OfflineRepository into the OrdersViewModel state holders.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

import com.lanlavo.fastpos.data.local.offline.OfflineRepository

internal class RefreshOfflinePendingCounts(
    private val context: Context,
    private val model: OrdersViewModel,
) {
    /**
     * Must be called from a coroutine; it sets pending counts per kind, then the outbox error
     * count.
     */
    suspend fun run() {
        val r = OfflineRepository.get(context)
        model._offlinePendingCounts.value = r.pendingCountsByKind()
        model._offlineSyncErrorCount.value = r.outboxErrorCount()
    }
}
