/*
 * Builds a document counter for one operation type and object by fetching up to 5000 operations
 * and taking the highest document number.
 */
package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO

internal suspend fun OfflineRepository.lastDocumentCounter(op: Int, objectId: Int): OfflineAcctCounterDTO {
    val operations = requireBody(
        api.getOperations(
            operationType = op,
            objectId = objectId,
            pageSize = 5000
        )
    )
    // With no operations the maximum is 0, so nextAcct starts at 1.
    val lastNumber = operations.maxOfOrNull { it.documentNumber } ?: 0
    return OfflineAcctCounterDTO(operationType = op, objectId = objectId, maxAcct = lastNumber, nextAcct = lastNumber + 1)
}
