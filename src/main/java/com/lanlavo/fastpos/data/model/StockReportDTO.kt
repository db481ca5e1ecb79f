/*
 * Gson binds a stock report for one object: its total value and item rows, accepting snake_case or
 * camelCase keys.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a key missing from the JSON leaves zero or an empty list.
 */
data class StockReportDTO(
    @SerializedName("object_id", alternate = ["objectId"]) val objectId: Int = 0,
    @SerializedName("total_value", alternate = ["totalValue"]) val totalValue: Double = 0.0,
    @SerializedName("rows")
    val rows: List<StockReportRowDTO> = emptyList()
)
