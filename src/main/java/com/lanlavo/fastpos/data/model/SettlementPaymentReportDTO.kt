/*
 * Carries one settlement payment record decoded by Gson, with each property bound to a snake_case
 * JSON key through SerializedName.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id, operationType and documentNumber lack defaults, so Kotlin callers must always pass
 * them, and userRealTime is the only property that may be null.
 */
data class SettlementPaymentReportDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("document_number") val documentNumber: Int,
    @SerializedName("partner_id") val partnerId: Int = 0,
    @SerializedName("partner_name") val partnerName: String = "",
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("payment_type_id") val paymentTypeId: Int = 0,
    @SerializedName("payment_type_name") val paymentTypeName: String = "",
    @SerializedName("payment_method") val paymentMethod: Int = 0,
    @SerializedName("user_real_time") val userRealTime: String? = null
)
