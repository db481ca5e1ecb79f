package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Строка отчёта «Истекающие партии».
 */
data class ExpiringLotReportRowDTO(
    @SerializedName("good_id", alternate = ["goodId"]) val goodId: Int = 0,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("measure") val measure: String? = null,
    @SerializedName("lot") val lot: String? = null,
    @SerializedName("end_date", alternate = ["endDate"]) val endDate: String? = null,
    @SerializedName("serial_number", alternate = ["serialNumber"]) val serialNumber: String? = null,
    @SerializedName("production_date", alternate = ["productionDate"]) val productionDate: String? = null,
    @SerializedName("storage_location", alternate = ["storageLocation"]) val storageLocation: String? = null,
    @SerializedName("quantity") val quantity: Double = 0.0
)
