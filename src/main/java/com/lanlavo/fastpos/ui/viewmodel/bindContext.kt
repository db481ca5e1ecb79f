/*
 * Connects the view model to the shared offline order store, then keeps the pending-order state in
 * step with every list the store emits.
 */
package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

import com.google.gson.Gson
import com.lanlavo.fastpos.data.local.OfflineOrderRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

internal suspend fun OrdersViewModel.bindContext(scope: CoroutineScope, ctx: Context?) {
    val repo = OfflineOrderRepository.get(ctx!!)
    withContext(Dispatchers.Main) {
        bindOfflineRepo(repo)
    }
    val listType = PendingRowsListType().type
    val gson = Gson()
    // collectLatest cancels an unfinished conversion when a newer list arrives, and this call
    // suspends until the collecting coroutine is cancelled.
    repo.observeAll().collectLatest { list ->
        collectPendingRows(scope, gson, listType, list)
    }
}
