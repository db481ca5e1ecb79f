package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * One sale (or delivery) without an invoice, as listed for invoicing. invoiceReceived marks a
 * delivery whose supplier invoice is already registered; its number is receivedInvoiceNumber.
 */
data class UninvoicedSaleDTO(
    @SerializedName(value = "operation_type", alternate = ["operationType"])
    val operationType: Int,
    @SerializedName(value = "document_number", alternate = ["documentNumber", "acct"])
    val documentNumber: Int,
    @SerializedName(value = "doc_date", alternate = ["docDate", "date"])
    val docDate: String? = null,
    @SerializedName(value = "doc_total", alternate = ["docTotal", "total"])
    val docTotal: Double = 0.0,
    @SerializedName(value = "user_name", alternate = ["userName"])
    val userName: String? = null,
    @SerializedName(value = "object_name", alternate = ["objectName"])
    val objectName: String? = null,
    @SerializedName(value = "user_real_time", alternate = ["userRealTime"])
    val userRealTime: String? = null,
    @SerializedName(value = "payment_type", alternate = ["paymentType"])
    val paymentType: Int? = null,
    @SerializedName(value = "invoice_received", alternate = ["invoiceReceived"])
    val invoiceReceived: Boolean = false,
    @SerializedName(value = "received_invoice_number", alternate = ["receivedInvoiceNumber"])
    val receivedInvoiceNumber: String? = null,
)
