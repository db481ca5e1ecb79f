/*
 * Carries one payment record that Gson reads from snake_case JSON keys, and its nullable fields
 * link the record to an operation type, a document number, a partner and an object.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PaymentDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("operation_type") val operationType: Int?,
    @SerializedName("document_number") val documentNumber: Int?,
    @SerializedName("partner_id") val partnerId: Int?,
    @SerializedName("qtty") val qtty: Double,
    @SerializedName("mode") val mode: Int,
    @SerializedName("sign") val sign: Int,
    @SerializedName("date") val date: String?,
    @SerializedName("end_date") val endDate: String?,
    @SerializedName("object_id") val objectId: Int?
)
