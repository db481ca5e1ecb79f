/*
 * Loads items, item groups, users, location groups and user groups for the sale and delivery
 * screens, then writes them into references the caller supplies. All five requests are started on
 * the given scope before the first await. A missing response body becomes an empty list. Deleted
 * items and users are dropped.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.GoodsGroupDTO
import com.lanlavo.fastpos.data.model.ItemDTO
import com.lanlavo.fastpos.data.model.NomenclatureGroupDTO
import com.lanlavo.fastpos.data.model.UserDTO
import com.lanlavo.fastpos.util.GoodsVisibilityFilter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Results come back through Ref.ObjectRef holders, written only after all five awaits return, so
 * an await that throws leaves every holder unchanged.
 */
internal suspend fun loadSaleDeliveryCatalogAndStore(
    model: OrdersViewModel,
    scope: CoroutineScope,
    items: Ref.ObjectRef<List<ItemDTO>>,
    itemGroups: Ref.ObjectRef<List<GoodsGroupDTO>>,
    users: Ref.ObjectRef<List<UserDTO>>,
    locationGroups: Ref.ObjectRef<List<NomenclatureGroupDTO>>,
    userGroups: Ref.ObjectRef<List<NomenclatureGroupDTO>>,
) {
    // All five requests run in parallel; results are awaited in order.
    val deItems = scope.async { itemsDef(model) }
    val deGroups = scope.async { itemGroupsDef(model) }
    val deUsers = scope.async { usersDef(model) }
    val deLocGroups = scope.async { locGroupsDef(model) }
    val deUserGroups = scope.async { userGroupsDef(model) }

    val itemsRes = deItems.await()
    val groupsRes = deGroups.await()
    val usersRes = deUsers.await()
    val locGroupsRes = deLocGroups.await()
    val userGroupsRes = deUserGroups.await()

    // Deleted items are removed before GoodsVisibilityFilter runs; its pair gives the kept items
    // as first and their groups as second.
    val rawItems = itemsRes.body()?.filter { !it.deleted } ?: emptyList()
    val rawGroups = groupsRes.body() ?: emptyList()
    val catalog = GoodsVisibilityFilter.filterItemsAndGroups(rawItems, rawGroups)
    items.element = catalog.first
    itemGroups.element = catalog.second
    users.element = usersRes.body()?.filter { !it.deleted } ?: emptyList()
    locationGroups.element = locGroupsRes.body() ?: emptyList()
    userGroups.element = userGroupsRes.body() ?: emptyList()
}
