package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

/**
 * Backend users API DTO.
 */
data class UserDTO(
    @SerializedName("id")
    val id: Int,
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("name")
    val name: String,
    @SerializedName("name2", alternate = ["name_2", "Name2"])
    val name2: String? = null,
    @SerializedName("user_level", alternate = ["userlevel", "userLevel"])
    val userLevel: Int = 0,
    @SerializedName("group_id")
    val groupId: Int = -1,
    @SerializedName("deleted")
    val deleted: Boolean = false
)
