/*
 * Loads operations of one type, filtered by object, user and user-real-time range, asking for up
 * to 1000 rows.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

internal suspend fun OrdersViewModel.fetchRecapOperations(
    type: Int,
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): List<OperationDTO> {
    // All other filters and the page number keep the service defaults
    val r = api.getOperations(
        operationType = type,
        objectId = objectId,
        userId = userId,
        userRealTimeFrom = urtFrom,
        userRealTimeTo = urtTo,
        pageSize = 1000
    )
    // A failed HTTP status or a null body both give an empty list, just as if no rows matched.
    return if (r.isSuccessful) r.body().orEmpty() else emptyList()
}
