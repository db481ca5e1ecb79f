/*
 * Builds the storno recap's operation rows by passing the single code 34 to
 * fetchRecapOperationRows, along with the caller's filters.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

internal suspend fun OrdersViewModel.buildRecapStornoRows(
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): List<OperationDTO> {
    return fetchRecapOperationRows(listOf(34), objectId, userId, urtFrom, urtTo)
}
