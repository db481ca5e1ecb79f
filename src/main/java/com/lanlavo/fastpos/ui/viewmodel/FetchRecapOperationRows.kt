/*
 * Fetches recap operations for several operation types at once and merges them into one list.
 */
package com.lanlavo.fastpos.ui.viewmodel

import com.lanlavo.fastpos.data.model.OperationDTO
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun OrdersViewModel.fetchRecapOperationRows(
    operationTypes: Iterable<Int>,
    objectId: Int?,
    userId: Int?,
    urtFrom: String?,
    urtTo: String?
): List<OperationDTO> = coroutineScope {
    // Each type runs in its own async child, and awaitAll keeps the input order, so the rows stay
    // grouped by type.
    operationTypes.map { type ->
        async { fetchRecapOperations(type, objectId, userId, urtFrom, urtTo) }
    }.awaitAll().flatten()
}
