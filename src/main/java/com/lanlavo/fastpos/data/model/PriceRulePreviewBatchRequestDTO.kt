/*
 * Wraps several preview requests in one JSON object under the "requests" key.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PriceRulePreviewBatchRequestDTO(
    @SerializedName("requests") val requests: List<PriceRulePreviewRequestDTO>,
)
