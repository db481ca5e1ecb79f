/*
 * Request to create a partner from a bulstat for a user, with group id -1 when none is given.
 */
package com.lanlavo.fastpos.data.model

import com.google.gson.annotations.SerializedName

data class CreatePartnerFromBulstatRequestDTO(
    @SerializedName("bulstat") val bulstat: String,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("group_id") val groupId: Int = -1
)
