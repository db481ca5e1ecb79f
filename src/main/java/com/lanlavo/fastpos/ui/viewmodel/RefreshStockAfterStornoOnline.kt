package com.lanlavo.fastpos.ui.viewmodel

import android.content.Context

import com.lanlavo.fastpos.data.model.CreateOperationDTO

/**
 * Refreshes the local stock cache after a storno's rows are saved, passing true as the final flag.
 */
internal suspend fun OrdersViewModel.refreshStockAfterStornoOnline(
    ctx: Context,
    state: NewOrderUiState,
    rowsToSave: List<CreateOperationDTO>
) = this.refreshLocalStockCacheAfterSubmit(ctx, state, rowsToSave, true)
