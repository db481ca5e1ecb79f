package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Per-item last sale price. */
data class LastPriceRowDTO(
    @SerializedName("good_id") val goodId: Int,
    @SerializedName("price_out") val priceOut: Double,
)
