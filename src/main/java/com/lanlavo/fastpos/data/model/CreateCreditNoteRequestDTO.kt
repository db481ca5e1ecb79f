/*
 * Holds the body of a create-credit-note request: Gson's @SerializedName maps each property to its
 * snake_case JSON key, and the credit note's own content travels as an InvoiceSaleRefDTO next to
 * the number of the invoice it relates to.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Callers must give only the four ids, creditNote and relatedInvoiceNumber. Every other field has
 * a default: paymentType is 1, both flags are false, sourceSaleDocumentNumber is 0, and the two
 * dates and requestedCreditNoteNumber are null.
 */
data class CreateCreditNoteRequestDTO(
    @SerializedName("partner_id") val partnerId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("operator_id") val operatorId: Int,
    @SerializedName("payment_type") val paymentType: Int = 1,
    @SerializedName("use_settlement_payment_type") val useSettlementPaymentType: Boolean = false,
    @SerializedName("recipient") val recipient: String = "",
    @SerializedName("credit_note") val creditNote: InvoiceSaleRefDTO,
    @SerializedName("related_invoice_number") val relatedInvoiceNumber: String,
    @SerializedName("source_sale_document_number") val sourceSaleDocumentNumber: Int = 0,
    @SerializedName("related_invoice_date") val relatedInvoiceDate: String? = null,
    @SerializedName("credit_note_date") val creditNoteDate: String? = null,
    @SerializedName("requested_credit_note_number") val requestedCreditNoteNumber: String? = null,
    @SerializedName("allow_credit_note_number_gap") val allowCreditNoteNumberGap: Boolean = false
)
