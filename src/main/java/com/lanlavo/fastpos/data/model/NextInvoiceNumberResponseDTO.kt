/*
 * Gson response holding a single invoice number read from invoice_number.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class NextInvoiceNumberResponseDTO(
    @SerializedName("invoice_number") val invoiceNumber: String
)
