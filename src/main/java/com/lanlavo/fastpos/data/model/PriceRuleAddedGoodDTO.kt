/*
 * Describes a good added by a price rule, and Gson accepts both snake_case and camelCase keys for
 * its id and price.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PriceRuleAddedGoodDTO(
    @SerializedName(value = "good_id", alternate = ["goodId"])
    val goodId: Int,

    @SerializedName("qtty")
    val qtty: Double,

    @SerializedName(value = "priceOut", alternate = ["price_out"])
    val priceOut: Double
)
