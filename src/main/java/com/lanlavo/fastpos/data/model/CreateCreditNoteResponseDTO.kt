/*
 * Models the reply to a create-credit-note request, with Gson reading each field from its
 * snake_case key.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only creditNoteNumber lacks a default, so a direct construction must always pass it.
 */
data class CreateCreditNoteResponseDTO(
    @SerializedName("ok") val ok: Boolean = true,
    @SerializedName("credit_note_number") val creditNoteNumber: String,
    @SerializedName("related_invoice_number") val relatedInvoiceNumber: String = "",
    @SerializedName("related_invoice_date") val relatedInvoiceDate: String? = null
)
