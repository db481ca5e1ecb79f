package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Запись офлайн-очереди для кредитной ноты вместе с её номером. */
data class OfflineCreditNoteInvoiceOutboxPayload(
    @SerializedName("request") val request: CreateCreditNoteRequestDTO,
    @SerializedName("credit_note_number") val creditNoteNumber: String
)
