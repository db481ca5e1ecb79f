package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Запись офлайн-очереди для изменения избранного товара. */
data class OfflineFavoriteOutboxPayload(
    @SerializedName("action") val action: String,
    @SerializedName("request") val request: FavoriteItemRequestDTO
)
