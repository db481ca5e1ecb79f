/*
 * Holds the price-rule preview result that Gson reads back, comparing the initial price and
 * discount with the final values after rules apply.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each renamed field accepts either a camelCase or a snake_case key, for example finalPrice or
 * final_price. The quantity, note and stop message are nullable, and the two lists default to
 * empty.
 */
data class PriceRulePreviewResponseDTO(

    @SerializedName(value = "initialPrice", alternate = ["initial_price"])
    val initialPrice: Double,

    @SerializedName(value = "initialDiscount", alternate = ["initial_discount"])
    val initialDiscount: Double,

    @SerializedName(value = "finalPrice", alternate = ["final_price"])
    val finalPrice: Double,

    @SerializedName(value = "finalDiscount", alternate = ["final_discount"])
    val finalDiscount: Double,

    @SerializedName(value = "finalQtty", alternate = ["final_qtty"])
    val finalQtty: Double? = null,

    @SerializedName(value = "finalNote", alternate = ["final_note"])
    val finalNote: String? = null,

    @SerializedName(value = "stopMessage", alternate = ["stop_message"])
    val stopMessage: String? = null,

    @SerializedName("messages")
    val messages: List<String> = emptyList(),

    @SerializedName(value = "appliedRules", alternate = ["applied_rules"])
    val appliedRules: List<PriceRuleAppliedDTO> = emptyList()
)
