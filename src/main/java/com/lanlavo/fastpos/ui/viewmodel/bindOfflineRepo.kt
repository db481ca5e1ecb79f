/*
 * Stores the repository on the view model; bindContext calls this on the main dispatcher.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.local.OfflineOrderRepository

internal suspend fun OrdersViewModel.bindOfflineRepo(repo: OfflineOrderRepository) {
    offlineRepo = repo
}
