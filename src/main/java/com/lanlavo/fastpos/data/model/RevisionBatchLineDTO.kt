/*
 * Describes one counted stock line in a revision batch, with snake_case JSON keys. It pairs a good
 * and optional lot with prices and both the system and counted quantities.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * The "NA" lot default applies when Kotlin code builds a line without naming a lot.
 */
data class RevisionBatchLineDTO(
    @SerializedName("good_id") val goodId: Int,
    @SerializedName("lot") val lot: String = "NA",
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("price_in") val priceIn: Double,
    @SerializedName("price_out") val priceOut: Double,
    @SerializedName("system_qty") val systemQty: Double,
    @SerializedName("counted_qty") val countedQty: Double,
    @SerializedName("lot_end_date") val lotEndDate: String? = null,
    @SerializedName("lot_production_date") val lotProductionDate: String? = null,
    @SerializedName("lot_serial_no") val lotSerialNo: String? = null,
    @SerializedName("storage_location") val storageLocation: String? = null
)
