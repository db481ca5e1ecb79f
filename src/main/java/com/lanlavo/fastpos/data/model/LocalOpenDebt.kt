/*
 * An open debt read through Gson; snake_case, camelCase and PascalCase keys all map, except date,
 * which takes only "date" or "Date".
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing keys leave 0, 0.0 or null.
 */
data class LocalOpenDebt(
    @SerializedName(value = "partner_id", alternate = ["partnerId", "PartnerId"])
    val partnerId: Int = 0,
    @SerializedName(value = "operation_type", alternate = ["operationType", "OperationType"])
    val operationType: Int = 0,
    @SerializedName(value = "document_number", alternate = ["documentNumber", "DocumentNumber"])
    val documentNumber: Int = 0,
    @SerializedName(value = "open_amount", alternate = ["openAmount", "OpenAmount"])
    val openAmount: Double = 0.0,
    @SerializedName(value = "date", alternate = ["Date"]) val date: String? = null,
)
