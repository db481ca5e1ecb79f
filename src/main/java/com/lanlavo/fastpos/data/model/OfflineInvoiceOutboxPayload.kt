package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Запись офлайн-очереди для счёт-фактуры вместе с её номером.
 * Номер читается также из поля `provisional_invoice_number`.
 */
data class OfflineInvoiceOutboxPayload(
    @SerializedName("request") val request: CreateInvoiceRequestDTO,
    @SerializedName(value = "invoice_number", alternate = ["provisional_invoice_number"])
    val invoiceNumber: String
)
