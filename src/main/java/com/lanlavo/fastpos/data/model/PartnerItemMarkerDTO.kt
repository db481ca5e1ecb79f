package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Маркер на партньор↔стока.
 * quantity: количество към маркера; по подразбиране 0.
 */
data class PartnerItemMarkerDTO(
    @SerializedName("good_id")     val goodId: Int,
    @SerializedName("marker_type") val markerType: Int,
    @SerializedName("qtty")        val quantity: Double? = 0.0,
)
