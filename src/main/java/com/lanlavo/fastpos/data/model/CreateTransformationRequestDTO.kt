/*
 * Requests a transformation that links documents by operation type and document number, as a root
 * pair, a from pair and a to pair, plus the acting user id.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CreateTransformationRequestDTO(
    @SerializedName("root_operation_type") val rootOperationType: Int,
    @SerializedName("root_document_number") val rootDocumentNumber: Int,
    @SerializedName("from_operation_type") val fromOperationType: Int,
    @SerializedName("from_document_number") val fromDocumentNumber: Int,
    @SerializedName("to_operation_type") val toOperationType: Int,
    @SerializedName("to_document_number") val toDocumentNumber: Int,
    @SerializedName("user_id") val userId: Int
)
