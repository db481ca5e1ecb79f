/*
 * Starts the location, partner, partner-group and permission requests concurrently in one scope,
 * then waits for all four and returns them as a nested Triple.
 */
package com.lanlavo.fastpos.ui.viewmodel

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun OrdersViewModel.loadSaleDeliveryFetch() = coroutineScope {
    val locationsDef = async { api.getLocations() }
    val partnersDef = async { api.getPartners(pageSize = 50_000) }
    val partnerGroupsDef = async { api.getPartnersGroups() }
    // A failed request or an empty body counts as no permission to create partners.
    val canCreateDef = async {
        runCatching {
            api.getCanCreatePartner(_newOrderState.value.currentUserId).body()?.canCreatePartner
        }.getOrNull() ?: false
    }

    // An exception from any of the first three requests leaves the scope and cancels the rest.
    val locations = locationsDef.await()
    val partners = partnersDef.await()
    val partnerGroups = partnerGroupsDef.await()
    val canCreate = canCreateDef.await()
    // The inner pair packs groups with the permission flag.
    Triple(locations, partners, partnerGroups to canCreate)
}
