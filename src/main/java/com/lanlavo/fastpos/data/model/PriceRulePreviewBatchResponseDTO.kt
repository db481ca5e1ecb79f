/*
 * Carries a batch price preview reply: the per-request results, plus lists of messages, added
 * goods and matched rule ids for the batch.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PriceRulePreviewBatchResponseDTO(
    @SerializedName("results") val results: List<PriceRulePreviewResponseDTO> = emptyList(),
    @SerializedName("stopMessage", alternate = ["stop_message"]) val stopMessage: String? = null,
    @SerializedName("messages") val messages: List<String> = emptyList(),
    @SerializedName("addedGoods", alternate = ["added_goods"]) val addedGoods: List<PriceRuleAddedGoodDTO> = emptyList(),
    @SerializedName("matchedAddGlobalGoodRules", alternate = ["matched_add_global_good_rules"])
    val matchedAddGlobalGoodRules: List<Int> = emptyList(),
)
