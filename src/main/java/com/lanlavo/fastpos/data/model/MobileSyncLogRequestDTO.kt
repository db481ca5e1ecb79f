/*
 * Sync log request body sent through Gson, nesting MobileSyncAcctRangeDTO entries under
 * acct_ranges and keeping the issued invoice bounds as strings.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only userId, objectId and mode lack defaults; null names and invoice bounds are omitted by
 * Gson's default settings, while amount, ranges and count default to zero or empty.
 */
data class MobileSyncLogRequestDTO(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("object_name") val objectName: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("mode") val mode: String,
    @SerializedName("settled_amount") val settledAmount: Double = 0.0,
    @SerializedName("acct_ranges") val acctRanges: List<MobileSyncAcctRangeDTO> = emptyList(),
    @SerializedName("issued_invoice_min") val issuedInvoiceMin: String? = null,
    @SerializedName("issued_invoice_max") val issuedInvoiceMax: String? = null,
    @SerializedName("received_invoice_count") val receivedInvoiceCount: Int = 0,
)
