/*
 * Fetches recap operation rows limited to the single code 27, passing the object, user and time
 * filters through unchanged.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO

internal suspend fun OrdersViewModel.fetchCreditRows(
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): List<OperationDTO> = fetchRecapOperationRows(listOf(27), objectId, userId, urtFrom, urtTo)
