/*
 * Describes a price rule that was applied, with its priority, an effect given as a string and a
 * numeric value.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class PriceRuleAppliedDTO(
    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("priority")
    val priority: Int,

    @SerializedName("effect")
    val effect: String,

    @SerializedName("value")
    val value: Double
)
