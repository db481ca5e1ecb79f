/*
 * Carries the body for recording a receipt that ties one invoice number to a list of deliveries,
 * each an InvoiceSaleRefDTO, with Gson-mapped keys.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only invoiceDate and paymentType have defaults, null and 1.
 */
data class CreateDeliveryInvoiceReceiptRequestDTO(
    @SerializedName("partner_id") val partnerId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("invoice_number") val invoiceNumber: String,
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("payment_type") val paymentType: Int = 1,
    @SerializedName("deliveries") val deliveries: List<InvoiceSaleRefDTO>
)
