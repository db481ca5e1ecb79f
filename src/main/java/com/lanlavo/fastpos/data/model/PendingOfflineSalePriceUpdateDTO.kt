package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

// Pending sale price update queue item
data class PendingOfflineSalePriceUpdateDTO(
    @SerializedName("item_id") val itemId: Int,
    @SerializedName("object_price_group") val objectPriceGroup: Int,
    @SerializedName("new_price") val newPrice: Double
)
