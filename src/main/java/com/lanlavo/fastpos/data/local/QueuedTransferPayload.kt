/*
 * Carries one queued transfer of lines from a source object to a destination object, with an
 * optional note and linked customer orders as JSON.
 */
package com.lanlavo.fastpos.data.local

import com.lanlavo.fastpos.data.model.CreateOperationDTO

data class QueuedTransferPayload(
    val sourceObjectId: Int,
    val destObjectId: Int,
    val lines: List<CreateOperationDTO>,
    val note: String?,
    val linkedCustomerOrderDocumentsJson: String? = null,
)
