/*
 * Carries the currently active price rules as parsed from JSON, together with when they were
 * fetched and an optional error text.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * The fetch time is read from either the "fetched_at" or the "fetchedAt" key.
 */
data class PriceRulesActiveCacheDTO(
    @SerializedName("rules") val rules: List<PriceRuleDefinitionDTO> = emptyList(),
    @SerializedName(value = "fetched_at", alternate = ["fetchedAt"]) val fetchedAt: String? = null,
    @SerializedName("error") val error: String? = null
)
