/*
 * Holds the Gson-mapped header of one sale document, including its number, partner, invoice state,
 * total and open amount. On reading, each field accepts its snake_case key and also one or more
 * camelCase or PascalCase spellings, so payloads in either style fill the same object.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson writes each field only under its snake_case name and uses the alternates just for reading.
 * Dates and times stay as plain strings, so nothing here parses them or handles time zones.
 */
data class SaleDocumentMetaDTO(
    @SerializedName(value = "operation_type", alternate = ["operationType"])
    val operationType: Int,
    @SerializedName(value = "document_number", alternate = ["documentNumber"])
    val documentNumber: Int,
    @SerializedName(value = "has_invoice", alternate = ["hasInvoice", "HasInvoice"])
    val hasInvoice: Boolean = false,
    @SerializedName(value = "invoice_number", alternate = ["invoiceNumber", "InvoiceNumber"])
    val invoiceNumber: String? = null,
    @SerializedName(value = "open_amount", alternate = ["openAmount", "OpenAmount"])
    val openAmount: Double = 0.0,
    @SerializedName(value = "related_invoice_number", alternate = ["relatedInvoiceNumber"])
    val relatedInvoiceNumber: String? = null,
    @SerializedName(value = "related_invoice_date", alternate = ["relatedInvoiceDate"])
    val relatedInvoiceDate: String? = null,
    @SerializedName(value = "document_date", alternate = ["documentDate"])
    val documentDate: String? = null,
    @SerializedName(value = "partner_id", alternate = ["partnerId"])
    val partnerId: Int = 0,
    @SerializedName(value = "partner_name", alternate = ["partnerName"])
    val partnerName: String? = null,
    @SerializedName(value = "user_real_time", alternate = ["userRealTime"])
    val userRealTime: String? = null,
    @SerializedName(value = "document_total", alternate = ["documentTotal"])
    val documentTotal: Double = 0.0,
    @SerializedName(value = "has_fiscal_bon", alternate = ["hasFiscalBon", "HasFiscalBon"])
    val hasFiscalBon: Boolean = false
)
