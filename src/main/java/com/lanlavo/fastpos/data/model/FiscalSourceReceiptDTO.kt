package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Поля исходного фискального чека.
 */
data class FiscalSourceReceiptDTO(
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("document_number") val documentNumber: Int = 0,
    @SerializedName("unp") val unp: String = "",
    @SerializedName("receipt_id") val receiptId: Long = 0L,
    @SerializedName("receipt_date") val receiptDate: String? = null,
    @SerializedName("ecr_id") val ecrId: String = "",
    @SerializedName("total") val total: Double = 0.0,
    @SerializedName("sale_user_code") val saleUserCode: String? = null
)
