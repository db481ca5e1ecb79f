package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/** Ценово правило, кеширано за офлайн работа (от sync pack или от активните правила). */
data class OfflinePriceRuleDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String = "",
    @SerializedName("formula") val formula: String = "",
    @SerializedName("priority") val priority: Int = 0,
)
