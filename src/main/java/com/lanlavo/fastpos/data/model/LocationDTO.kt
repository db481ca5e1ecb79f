/*
 * Gson-mapped location; name2 is read from "name2", "name_2" or "Name2", and code and name2 may be
 * null.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * The Kotlin defaults are price group 2, group id -1 and not deleted; id and name have none.
 */
data class LocationDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName(alternate = ["name_2", "Name2"], value = "name2") val name2: String? = null,
    @SerializedName("price_group") val priceGroup: Int = 2,
    @SerializedName("group_id") val groupId: Int = -1,
    @SerializedName("deleted") val deleted: Boolean = false
)
