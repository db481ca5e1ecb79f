/*
 * Asks the view model to load data for both stores of a transfer request. The default work store
 * is passed as primary and the configured destination as secondary, each with its id and name. It
 * runs only for transfer-request documents whose destination is configured and differs from the
 * work store.
 */
package com.lanlavo.fastpos.ui.screens

import android.content.Context
import com.lanlavo.fastpos.ui.viewmodel.OrdersViewModel

/** Заявка на перемещение: загрузка данных основного и целевого магазина. */
internal class TransferRequestStoresLoader(
    private val isTransferRequestDoc: Boolean,
    private val transferRequestDestConfigured: Boolean,
    private val transferRequestDestSameAsWork: Boolean,
    private val defaultObjectId: Int,
    private val viewModel: OrdersViewModel,
    private val context: Context,
    private val transferRequestDestObjectId: Int,
    private val defaultObjectName: String,
    private val transferRequestDestObjectName: String,
) {
    suspend operator fun invoke() {
        // Any single condition here skips the load. For example, a defaultObjectId of 0 returns
        // early even when a destination is configured.
        if (
            !isTransferRequestDoc ||
            !transferRequestDestConfigured ||
            transferRequestDestSameAsWork ||
            defaultObjectId <= 0
        ) {
            return
        }
        viewModel.ensureTransferRequestStores(
            context = context,
            primaryStoreId = defaultObjectId,
            secondaryStoreId = transferRequestDestObjectId,
            primaryStoreName = defaultObjectName,
            secondaryStoreName = transferRequestDestObjectName,
        )
    }
}
