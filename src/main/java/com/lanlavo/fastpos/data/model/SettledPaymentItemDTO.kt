/*
 * Gson maps a JSON object with operation_type, document_number and amount keys onto these three
 * immutable properties.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class SettledPaymentItemDTO(
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("document_number") val documentNumber: Int,
    @SerializedName("amount") val amount: Double
)
