/*
 * Gson-mapped reference to a document by its operation type and document number.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class InvoiceSaleRefDTO(
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("document_number") val documentNumber: Int,
)
