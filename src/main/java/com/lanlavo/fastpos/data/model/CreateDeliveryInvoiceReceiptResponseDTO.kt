/*
 * Gson-mapped reply holding a success flag and the invoice number that the server assigned.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CreateDeliveryInvoiceReceiptResponseDTO(
    @SerializedName("ok")
    val ok: Boolean = true,
    @SerializedName("invoice_number")
    val invoiceNumber: String
)
