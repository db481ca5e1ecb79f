/*
 * Holds one item line of a stock report as Gson reads it, with code, barcode, name, measure and
 * amounts.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * The id and the three amounts accept snake_case or camelCase keys, and text fields stay null when
 * absent. stockValue is read as sent and is not computed from quantity and unitPrice here.
 */
data class StockReportRowDTO(
    @SerializedName("good_id", alternate = ["goodId"])   val goodId: Int = 0,
    @SerializedName("code")                               val code: String? = null,
    @SerializedName("barcode1")                           val barcode1: String? = null,
    @SerializedName("name")                               val name: String? = null,
    @SerializedName("measure1")                           val measure1: String? = null,
    @SerializedName("quantity")                           val quantity: Double = 0.0,
    @SerializedName("unit_price", alternate = ["unitPrice"])   val unitPrice: Double = 0.0,
    @SerializedName("stock_value", alternate = ["stockValue"])  val stockValue: Double = 0.0
)
