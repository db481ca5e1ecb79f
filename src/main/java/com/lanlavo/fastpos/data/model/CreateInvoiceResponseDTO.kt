/*
 * Gson-mapped reply to invoice creation, carrying the assigned invoice number and the sale
 * references it covers.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CreateInvoiceResponseDTO(
    @SerializedName("ok") val ok: Boolean = true,
    @SerializedName("invoice_number") val invoiceNumber: String,
    @SerializedName("sales") val sales: List<InvoiceSaleRefDTO> = emptyList()
)
