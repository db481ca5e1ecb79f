package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Minimal user DTO (id, code, name, user level).
 */
data class UserForObjectDTO(
    @SerializedName("id")
    val id: Int,
    @SerializedName("code")
    val code: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("user_level", alternate = ["userLevel"])
    val userLevel: Int = 0
)
