package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Нова продажна цена на артикул за ценовата група на обекта. */
data class UpdateSalePriceRequestDTO(
    @SerializedName("item_id") val itemId: Int,
    @SerializedName("object_price_group") val objectPriceGroup: Int,
    @SerializedName("price") val price: Double
)
