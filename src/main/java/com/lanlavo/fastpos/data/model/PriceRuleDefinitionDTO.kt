/*
 * Holds one price rule's id, name, formula and priority, each read from the JSON key of the same
 * name.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PriceRuleDefinitionDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String = "",
    @SerializedName("formula") val formula: String = "",
    @SerializedName("priority") val priority: Int = 0,
)
