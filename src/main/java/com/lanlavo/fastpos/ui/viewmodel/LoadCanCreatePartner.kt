/*
 * Asks the API whether the current user may create partners, returning false on any thrown failure
 * or missing flag.
 */
package com.lanlavo.fastpos.ui.viewmodel

internal suspend fun loadCanCreatePartner(model: OrdersViewModel): Boolean {
    return runCatching {
        val userId = model._newOrderState.value.currentUserId
        model.api.getCanCreatePartner(userId).body()?.canCreatePartner ?: false
    }.getOrDefault(false)
}
