/*
 * Starts the master-data loads concurrently in the caller's scope, then waits for each one and
 * packs the results into a single ParallelMasterFetch.
 */
package com.lanlavo.fastpos.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchParallelMasterData(
    model: OrdersViewModel,
    skipPartners: Boolean,
    storeFetchObjectId: Int
): OrdersViewModel.ParallelMasterFetch {
    val itemsDef = async { loadItems(model) }
    val itemGroupsDef = async { loadItemGroups(model) }
    // When skipPartners is true, neither partner load starts, so partners and partnerGroups come
    // back null.
    val partnersDef = if (skipPartners) null else async { loadPartners(model) }
    val partnerGroupsDef = if (skipPartners) null else async { loadPartnerGroups(model) }
    val locationsDef = async { loadLocations(model) }
    val locGroupsDef = async { loadLocGroups(model) }
    val userGroupsDef = async { loadUserGroups(model) }
    val usersDef = async { loadUsers(model) }
    // The store is loaded only for a positive id; 0 or a negative id leaves store null.
    val storeDef = if (storeFetchObjectId > 0) async { loadStore(model, storeFetchObjectId) } else null
    val canCreateDef = async { loadCanCreate(model) }

    // All loads start before the first await, so they overlap and the total wait is about as long
    // as the slowest one.
    return OrdersViewModel.ParallelMasterFetch(
        items = itemsDef.await(),
        itemGroups = itemGroupsDef.await(),
        partners = partnersDef?.await(),
        partnerGroups = partnerGroupsDef?.await(),
        locations = locationsDef.await(),
        locGroups = locGroupsDef.await(),
        userGroups = userGroupsDef.await(),
        users = usersDef.await(),
        store = storeDef?.await(),
        canCreate = canCreateDef.await()
    )
}
