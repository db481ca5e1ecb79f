/*
 * Builds the sales recap's operation rows by passing the fixed code list 2 and 16 to
 * fetchRecapOperationRows, along with the caller's filters.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

internal suspend fun OrdersViewModel.buildRecapSalesRows(
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): List<OperationDTO> {
    return fetchRecapOperationRows(listOf(2, 16), objectId, userId, urtFrom, urtTo)
}
