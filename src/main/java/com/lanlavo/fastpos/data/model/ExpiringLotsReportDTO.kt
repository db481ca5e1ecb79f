package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Отчёт по истекающим партиям для объекта.
 */
data class ExpiringLotsReportDTO(
    @SerializedName("object_id", alternate = ["objectId"]) val objectId: Int = 0,
    @SerializedName("rows") val rows: List<ExpiringLotReportRowDTO> = emptyList()
)
