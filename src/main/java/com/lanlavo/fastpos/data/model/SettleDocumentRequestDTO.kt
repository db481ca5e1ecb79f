/*
 * Names one document to settle, by operation type and number, with an optional amount.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class SettleDocumentRequestDTO(
    @SerializedName("operation_type")
    val operationType: Int,
    @SerializedName("document_number")
    val documentNumber: Int,
    @SerializedName("amount")
    val amount: Double? = null
)
