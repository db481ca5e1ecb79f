/*
 * Describes a settlement request for one partner, object and user, with a total amount, a payment
 * type and the documents it covers.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * These keys have no alternate spellings, so Gson reads and writes only the snake_case names.
 */
data class SettlePaymentsRequestDTO(
    @SerializedName("partner_id")
    val partnerId: Int,
    @SerializedName("object_id")
    val objectId: Int,
    @SerializedName("user_id")
    val userId: Int,
    @SerializedName("amount")
    val amount: Double,
    @SerializedName("payment_type")
    val paymentType: Int = 1,
    @SerializedName("documents")
    val documents: List<SettleDocumentRequestDTO> = emptyList(),
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("transaction_number")
    val transactionNumber: String? = null
)
