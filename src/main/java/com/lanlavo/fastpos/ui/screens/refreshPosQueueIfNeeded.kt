/*
 * Refreshes the POS sale queue through the view model, and does so only for POS documents.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context

import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

internal suspend fun refreshPosQueueIfNeeded(
    isPosDoc: Boolean,
    viewModel: OrdersViewModel,
    context: Context
) {
    if (isPosDoc) {
        viewModel.refreshPosSaleQueue(context)
    }
}
