/*
 * Request body for creating an invoice, written by Gson with snake_case keys from the annotations,
 * naming the partner, object, user and operator ids and the sales to invoice.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unset fields send payment type 1, an empty recipient, no number gap allowed and null date and
 * requested number, which Gson leaves out unless nulls are serialized.
 */
data class CreateInvoiceRequestDTO(
    @SerializedName("partner_id") val partnerId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("operator_id") val operatorId: Int,
    @SerializedName("payment_type") val paymentType: Int = 1,
    @SerializedName("use_settlement_payment_type") val useSettlementPaymentType: Boolean = false,
    @SerializedName("recipient") val recipient: String = "",
    @SerializedName("sales") val sales: List<InvoiceSaleRefDTO>,
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("requested_invoice_number") val requestedInvoiceNumber: String? = null,
    @SerializedName("allow_invoice_number_gap") val allowInvoiceNumberGap: Boolean = false
)
