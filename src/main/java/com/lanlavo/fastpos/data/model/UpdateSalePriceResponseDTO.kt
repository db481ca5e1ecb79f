/*
 * Holds the backend's reply to a sale price update, which Gson reads from JSON.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each property is filled from the snake_case JSON key named in its SerializedName annotation.
 */
data class UpdateSalePriceResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("item_id") val itemId: Int = 0,
    @SerializedName("rows_affected") val rowsAffected: Int = 0,
    @SerializedName("error") val error: String? = null
)
