package com.lanlavo.fastpos.data.local.offline

import com.lanlavo.fastpos.data.model.OfflineAcctCounterDTO

private suspend fun OfflineRepository.lastDocumentCounter(op: Int, objectId: Int): OfflineAcctCounterDTO {
    val operations = requireBody(
        api.getOperations(
            op = op,
            subsystem = objectId,
            fetchCount = 5000
        )
    )
    // An empty result gives 0, so the next number is 1; only the newest 5000 operations fetched
    // are considered.
    val lastNumber = operations.maxOfOrNull { it.documentNumber } ?: 0
    return OfflineAcctCounterDTO(op = op, objectId = objectId, lastNumber = lastNumber, nextNumber = lastNumber + 1)
}
