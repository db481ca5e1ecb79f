/*
 * Builds the delivery recap's operation rows by passing the fixed code list 1 and 42 to
 * fetchRecapOperationRows, along with the caller's filters.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

internal suspend fun OrdersViewModel.buildRecapDeliveryRows(
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): List<OperationDTO> {
    return fetchRecapOperationRows(listOf(1, 42), objectId, userId, urtFrom, urtTo)
}
